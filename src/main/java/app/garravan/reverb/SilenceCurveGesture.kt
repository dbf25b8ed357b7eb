/*
 * Edits a curve of SilencePoint values and replays list diffs into an adapter. A drag state stored
 * in drag keeps a snapshot of the points and the selection. move recomputes the dragged point from
 * pointer offsets, and cancel restores the snapshot. applyPoint commits one point edit and returns
 * a SilenceCurveEdit only when the point or the selection differs from what was last bound.
 * dispatchUpdatesTo reuses the same fields to walk DiffUtil diagonals and status arrays, emitting
 * batched insert, remove, move and change events, and getPostponedUpdate pairs the two halves of
 * each move.
 */
package app.garravan.reverb

import androidx.core.view.MenuHostHelper
import androidx.recyclerview.widget.BatchingListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayDeque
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
        (drag as DiscreteSliderModel<*>?)?.let {
            points = it.range as List<SilencePoint>
            selected = it.width
        }
            ?: return
        drag = null
    }

    // Here boundPoints holds the old item statuses, drag the new item statuses,
    // points the diagonals, selected the old list size and boundSelected the new list size.
    fun dispatchUpdatesTo(adapter: RecyclerView.Adapter<*>) {
        val helper = MenuHostHelper(adapter, 7.toByte())
        val oldData = boundPoints as IntArray?
        val diagonals = points as ArrayList<*>
        var currentSize = selected
        val callback = BatchingListUpdateCallback(helper)
        val postponed = ArrayDeque<DiffUtil.PostponedUpdate>()
        var posNew = boundSelected
        var index = diagonals.size - 1
        var posOld = selected
        // Diagonals are walked from last to first, so the positions still to be reported stay
        // valid as the tail of the list changes.
        while (index >= 0) {
            val diagonal = diagonals[index] as DiffUtil.Diagonal
            val endX = diagonal.x + diagonal.size
            val endY = diagonal.y + diagonal.size
            while (posOld > endX) {
                posOld--
                val status = oldData!![posOld]
                if (status and 0xC != 0) {
                    // For a moved item, the bits above the low four hold its position in the other
                    // list. The first side of a move to be reached is queued, and the second side
                    // emits onMoved.
                    val update = getPostponedUpdate(postponed, status shr 4, false)
                    if (update != null) {
                        val listPos = currentSize - update.currentPos - 1
                        callback.onMoved(posOld, listPos)
                        if (status and 0x4 != 0) callback.onChanged(listPos, 1)
                    } else postponed.add(DiffUtil.PostponedUpdate(posOld, currentSize - posOld - 1, true))
                } else {
                    // Merge the removal into the pending removal batch when adjacent
                    val lastPosition = callback.mLastEventPosition
                    // Type 2 is a removal in BatchingListUpdateCallback. A removal at or just
                    // before the pending run extends it.
                    if (callback.mLastEventType == 2 && lastPosition >= posOld && lastPosition <= posOld + 1) {
                        callback.mLastEventCount++
                        callback.mLastEventPosition = posOld
                    } else {
                        callback.dispatchLastEvent()
                        callback.mLastEventPosition = posOld
                        callback.mLastEventCount = 1
                        callback.mLastEventType = 2
                    }
                    // currentSize follows the list size as events are applied, and it turns the
                    // queued offsets into current positions.
                    currentSize--
                }
            }
            while (posNew > endY) {
                posNew--
                val status = (drag as IntArray)[posNew]
                if (status and 0xC != 0) {
                    val update = getPostponedUpdate(postponed, status shr 4, true)
                    if (update == null) postponed.add(
                        DiffUtil.PostponedUpdate(posNew, currentSize - posOld, false)
                    )
                    else callback.onMoved(
                        currentSize - update.currentPos - 1,
                        posOld,
                    ).also { if (status and 0x4 != 0) callback.onChanged(posOld, 1) }
                } else {
                    // Merge the insertion into the pending insertion batch when it touches it
                    val lastPosition = callback.mLastEventPosition
                    // Type 1 is an insertion. An insertion inside or right after the pending run
                    // extends it.
                    if (callback.mLastEventType == 1 && posOld >= lastPosition &&
                        posOld <= lastPosition + callback.mLastEventCount
                    ) {
                        callback.mLastEventCount++
                        callback.mLastEventPosition = minOf(posOld, lastPosition)
                    } else {
                        callback.dispatchLastEvent()
                        callback.mLastEventPosition = posOld
                        callback.mLastEventCount = 1
                        callback.mLastEventType = 1
                    }
                    currentSize++
                }
            }
            for (i in 0 until diagonal.size) {
                // Unmoved items on a diagonal whose status is exactly 2 were changed in place.
                if (oldData!![diagonal.x + i] and 0xF == 2) callback.onChanged(diagonal.x + i, 1)
            }
            posOld = diagonal.x
            posNew = diagonal.y
            index--
        }
        // Flushes the last pending batch, which would otherwise never reach the adapter.
        callback.dispatchLastEvent()
    }

    fun move(x: Float, y: Float) {
        val state = drag as DiscreteSliderModel<*>? ?: return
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
            val plotX = curve.left + (curve.right - curve.left) * silenceFrequencyFraction(oldPoint.hz).toFloat()
            val frequencyX = plotX + dx
            silenceFrequencyAt((frequencyX - curve.left) / (curve.right - curve.left)).coerceIn(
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

    companion object {
        @JvmStatic
        fun getPostponedUpdate(
            updates: ArrayDeque<DiffUtil.PostponedUpdate>,
            posInList: Int,
            removal: Boolean,
        ): DiffUtil.PostponedUpdate? {
            val iterator = updates.iterator()
            var result: DiffUtil.PostponedUpdate? = null
            while (iterator.hasNext()) {
                val update = iterator.next()
                if (update.posInOwnerList == posInList && update.removal == removal) {
                    result = update
                    iterator.remove()
                    break
                }
            }
            // Only updates queued after the match are shifted, by one down for a removal and one
            // up for an insertion. When nothing matches, the iterator is already exhausted and
            // nothing shifts.
            while (iterator.hasNext()) {
                val update = iterator.next()
                if (removal) update.currentPos-- else update.currentPos++
            }
            return result
        }
    }
}
