/*
 * Draws a recording's waveform as a mirrored envelope that fills in as the analysis progresses.
 * The coarse series covers its visible fraction, the detail series replaces it where available,
 * and while a frame morphs from the blob the envelope blends from a wobbling circle profile into
 * the samples. The part between the frame's start and end fractions is drawn in the body colour,
 * the rest in the track colour; a selection from the player is drawn in the emphasis colour. The
 * three colours animate through colorMotion whenever the style changes.
 */
package garravan.ui.components.waveform

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.components.SheetRootLambda0
import garravan.ui.graphics.Matrix

class ProgressiveWaveformView(context: Context) : View(context) {
    var colorMotion: ViewColorTransition? = null
        private set
    private var style: WaveformStyle? = null
    private var data: ProgressiveWaveformData? = null
    internal var frame: ProgressiveWaveformFrame? = null
    private var selectionStart = Float.NaN
    private var selectionEnd = Float.NaN
    private var basis = WaveformMorphBasis(0)
    private val body = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = Paint(Paint.ANTI_ALIAS_FLAG)
    private val emphasis = Paint(Paint.ANTI_ALIAS_FLAG)
    private val envelope = Path()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun setStyle(style: WaveformStyle) {
        if (this.style == style) return
        this.style = style
        val motion = colorMotion
        if (motion == null) {
            colorMotion = ViewColorTransition(
                this, intArrayOf(style.bodyColor, style.trackColor, style.emphasisColor),
                { SheetRootLambda0(this, 26)() }, { Matrix.readCachedAnimatorDurationScale(context) },
            )
            applyColors(style.bodyColor, style.trackColor, style.emphasisColor)
        } else {
            motion.retarget(style.bodyColor, style.trackColor, style.emphasisColor)
        }
    }

    fun applyColors(bodyColor: Int, trackColor: Int, emphasisColor: Int) {
        body.color = bodyColor
        track.color = trackColor
        emphasis.color = emphasisColor
        invalidate()
    }

    fun setWaveform(data: ProgressiveWaveformData?) {
        if (this.data === data) return
        this.data = data
        invalidate()
    }

    fun setFrame(frame: ProgressiveWaveformFrame?) = setFrame(frame, Float.NaN, Float.NaN)

    /** selectionStart and selectionEnd are fractions of the width; NaN shows no selection. */
    fun setFrame(frame: ProgressiveWaveformFrame?, selectionStart: Float, selectionEnd: Float) {
        if (this.frame == frame && this.selectionStart.toBits() == selectionStart.toBits() &&
            this.selectionEnd.toBits() == selectionEnd.toBits()
        ) return
        this.frame = frame
        this.selectionStart = selectionStart
        this.selectionEnd = selectionEnd
        invalidate()
    }

    /** The sample of values at u, of which only the first count are built. */
    private fun sample(values: FloatArray, count: Int, u: Float): Float {
        if (count <= 0 || values.isEmpty()) return 0f
        val index = (u * (values.size - 1)).toInt().coerceIn(0, values.size - 1)
        return if (index < count) values[index].coerceIn(0f, 1f) else 0f
    }

    private fun amplitude(index: Int, frame: ProgressiveWaveformFrame): Float {
        val u = basis.u[index]
        val data = data
        var value = 0f
        if (data != null) {
            if (u <= frame.visibleCoarseFraction) value = sample(data.coarse.values, data.coarse.builtCount, u)
            if (data.detailAvailable && u <= frame.visibleDetailFraction) {
                value = sample(data.detail.values, data.detail.builtCount, u)
            }
        }
        if (!frame.morphFromBlob || frame.morphProgress >= 1f) return value
        // The blob: a circle profile with four slow ripples moving with the wobble phase.
        val phase = frame.wobblePhaseSeconds
        val ripple = 0.05f * (basis.sin19[index] * kotlin.math.cos(phase * 2.1f) + basis.cos31[index] * kotlin.math.sin(phase * 1.7f)) +
            0.025f * (basis.sin67[index] * kotlin.math.cos(phase * 3.3f) + basis.cos113[index] * kotlin.math.sin(phase * 4.1f))
        val blob = basis.circle[index] * (0.6f + ripple)
        val t = frame.morphProgress.coerceIn(0f, 1f)
        return blob + (value - blob) * t
    }

    override fun onDraw(canvas: Canvas) {
        val frame = frame ?: return
        if (width <= 0 || height <= 0) return
        val density = resources.displayMetrics.density
        val points = (width / (2f * density)).toInt().coerceAtLeast(2)
        if (basis.pointCount != points) basis = WaveformMorphBasis(points)
        val centre = height / 2f
        val minimum = density * 0.5f
        envelope.rewind()
        for (index in 0 until points) {
            val x = basis.u[index] * width
            val y = centre - maxOf(minimum, amplitude(index, frame) * centre)
            if (index == 0) envelope.moveTo(x, y) else envelope.lineTo(x, y)
        }
        for (index in points - 1 downTo 0) {
            val x = basis.u[index] * width
            envelope.lineTo(x, centre + maxOf(minimum, amplitude(index, frame) * centre))
        }
        envelope.close()
        val start = frame.startFraction.coerceIn(0f, 1f) * width
        val end = frame.endFraction.coerceIn(0f, 1f) * width
        drawBand(canvas, 0f, width.toFloat(), track)
        drawBand(canvas, minOf(start, end), maxOf(start, end), body)
        if (!selectionStart.isNaN() && !selectionEnd.isNaN()) {
            drawBand(canvas, minOf(selectionStart, selectionEnd) * width, maxOf(selectionStart, selectionEnd) * width, emphasis)
        }
    }

    private fun drawBand(canvas: Canvas, left: Float, right: Float, paint: Paint) {
        if (right <= left) return
        val save = canvas.save()
        try {
            canvas.clipRect(left, 0f, right, height.toFloat())
            canvas.drawPath(envelope, paint)
        } finally {
            canvas.restoreToCount(save)
        }
    }
}
