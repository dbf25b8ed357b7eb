/*
 * Edits a curve of SilencePoint values. A drag state stored in drag keeps a snapshot of the points
 * and the selection. move recomputes the dragged point from pointer offsets, and cancel restores
 * the snapshot. applyPoint commits one point edit and returns
 * a SilenceCurveEdit only when the point or the selection differs from what was last bound.
 */
package app.garravan.reverb

import kotlin.math.abs
import kotlin.math.roundToInt
import garravan.ui.components.DiscreteSliderModel
import garravan.ui.components.NativeCurvePlot

class SilenceCurveGesture {
    lateinit var points: List<SilencePoint>
    @JvmField var selected = 0
    @JvmField var editable = false
    @JvmField var drag: Any? = null
    @JvmField var boundPoints: Any? = null
    @JvmField var boundSelected = 0
    fun applyPoint(point: SilencePoint): SilenceCurveEdit? {
        // Both checks run before any field is overwritten. For example, with selected 2,
        // boundSelected 1 and an identical point, the method still returns an edit, with
        // pointChanged false.
        val pointChanged = points[selected] != point
        val selectionChanged = selected != boundSelected
        if (pointChanged) points = points.toMutableList().apply { this[selected] = point }
        boundPoints = points
        boundSelected = selected
        if (!pointChanged && !selectionChanged) return null
        // The edit gets its own copy of the list, so later replacements of points do not show
        // through it.
        return SilenceCurveEdit(points.toList(), selected, pointChanged)
    }

    /**
     * The end points are never adjustable. An inner point may step only while a gap of more than 1
     * Hz separates it from its neighbour, because move keeps neighbours at least 1 Hz apart. For
     * example, a left neighbour at 100 and a point at 101 blocks a negative direction.
     */
    fun canAdjustFrequency(direction: Int) =
        editable && selected != 0 && selected != points.lastIndex && when {
            direction < 0 -> points[selected].hz > points[selected - 1].hz + 1
            direction > 0 -> points[selected].hz < points[selected + 1].hz - 1
            else -> false
        }

    /**
     * Without an active drag this returns before touching anything, so points and selected are
     * restored only from a live snapshot.
     */
    fun cancel() {
        (drag as DiscreteSliderModel?)?.let {
            points = it.range as List<SilencePoint>
            selected = it.width
        }
            ?: return
        drag = null
    }

    fun move(x: Float, y: Float) {
        val state = drag as DiscreteSliderModel? ?: return
        val curve = state.ticks as NativeCurvePlot
        val ranges = state.range as List<SilencePoint>
        val index = state.thumbWidth
        // A non-finite coordinate ends the drag and restores the snapshot.
        if (!abs(x).isFinite() || !abs(y).isFinite()) return cancel()
        val dx = x - state.value
        val dy = y - state.rawOffset
        // Until rtl is set, moves inside the pressOffset radius are ignored. For example, with
        // pressOffset 8, dx 3 and dy 4 give 25 ≤ 64. Once set, rtl stays true, so small moves then
        // apply.
        if (!state.rtl && dx * dx + dy * dy <= state.pressOffset * state.pressOffset) return
        state.rtl = true
        val oldPoint = ranges[index]
        // The first and last points are pinned to 20 and 20000 Hz. Inner points are clamped 1 Hz
        // inside their neighbours, so frequencies stay strictly increasing.
        val hz = if (index == 0) 20 else if (index == ranges.lastIndex) 20_000 else {
            val plotX = curve.left + (curve.right - curve.left) * silenceFrequencyFraction(oldPoint.hz.toDouble()).toFloat()
            val frequencyX = plotX + dx
            silenceFrequencyAt(((frequencyX - curve.left) / (curve.right - curve.left)).toDouble()).coerceIn(
                ranges[index - 1].hz + 1,
                ranges[index + 1].hz - 1,
            )
        }
        // The new point comes from the snapshot point plus the total offset, not from the previous
        // move, so small errors do not build up. For example, with top 0, bottom 192 and db -48,
        // plotY is 96. A dy of 24 gives 120, which maps to -60 dB.
        val plotY = curve.top + (curve.bottom - curve.top) * (-oldPoint.db / 96f)
        val drawY = plotY + dy
        val db = (drawY - curve.top) * -96f / (curve.bottom - curve.top)
        val newPoint = SilencePoint(
            hz,
            db.roundToInt().coerceIn(-96, 0),
        )
        if (points[index] != newPoint) {
            points = points.toMutableList().apply { this[index] = newPoint }
        }
    }
}
