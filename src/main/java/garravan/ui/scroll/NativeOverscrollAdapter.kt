/*
 * Edge-effect overscroll for one scroll axis, the base of NativeVerticalOverscroll and
 * NativeHorizontalOverscroll. A drag that the content cannot consume pulls the glow at the edge it
 * ran into (a positive leftover the start edge, top or left; a negative one the end edge), a new
 * drag first relaxes a pulled glow, and the velocity a fling leaves at an edge is absorbed there.
 * The owning view feeds the pointer position, reports its size, and draws through draw, which
 * paints the content and then the glows and asks for another frame while they still move.
 */
package garravan.ui.scroll

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.view.MotionEvent
import android.widget.EdgeEffect
import kotlin.math.abs
import garravan.ui.unit.DensityWithConverter

open class NativeOverscrollAdapter(
    context: Context,
    private val density: DensityWithConverter,
    edgeEffectColor: Int,
    private val axis: NativeOverscrollAxis,
    private val invalidate: () -> Unit,
) {
    /** The velocity a fling still has after relaxing a pulled glow. */
    class Fling(val remainingVelocity: Float)

    private val start = EdgeEffect(context).apply { color = edgeEffectColor }
    private val end = EdgeEffect(context).apply { color = edgeEffectColor }
    private var width = 0
    private var height = 0
    /** Pointer position across the axis, from 0 to 1; the glow bulges toward it. */
    private var displacement = 0.5f

    /** While false, leftover drags and fling velocity no longer pull the glows. */
    var effectsEnabled = true

    /** True while a glow is still visible or animating. */
    val isInProgress: Boolean
        get() = !start.isFinished || !end.isFinished

    fun setGlowColor(color: Int) {
        start.color = color
        end.color = color
        invalidate()
    }

    fun measured(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun pointer(event: MotionEvent) {
        val across = if (axis == NativeOverscrollAxis.VERTICAL) event.x / width else event.y / height
        if (across.isFinite()) displacement = across.coerceIn(0f, 1f)
    }

    /**
     * Applies a scroll delta: a user drag first relaxes a glow pulled the other way, then the rest
     * goes to performScroll, and whatever it leaves pulls the glow at that edge. Returns the part
     * of the delta used.
     */
    fun scroll(delta: Float, source: NativeVerticalScrollSource, performScroll: (Float) -> Float): Float {
        val size = (if (axis == NativeOverscrollAxis.VERTICAL) height else width).toFloat()
        val user = source == NativeVerticalScrollSource.USER_INPUT
        var relaxed = 0f
        if (user && size > 0f) {
            // Moving back from a pulled edge shrinks its glow before the content scrolls.
            val pulled = if (delta < 0f) start else if (delta > 0f) end else null
            if (pulled != null && !pulled.isFinished) {
                relaxed = release(pulled, delta, size)
            }
        }
        val remaining = delta - relaxed
        val consumed = performScroll(remaining)
        val leftover = remaining - consumed
        if (effectsEnabled && user && size > 0f && abs(leftover) > 0.5f) {
            pull(if (leftover > 0f) start else end, abs(leftover) / size, leftover > 0f)
            invalidate()
            return delta
        }
        if (relaxed != 0f) invalidate()
        return relaxed + consumed
    }

    /** Releases pulled glows before a fling; the fling keeps its whole velocity. */
    fun beginFling(velocity: Float): Fling {
        if (!start.isFinished || !end.isFinished) {
            start.onRelease()
            end.onRelease()
            invalidate()
        }
        return Fling(velocity)
    }

    /** The velocity a fling could not spend is absorbed by the glow at the edge it reached. */
    fun finishFling(fling: Fling, remainingVelocity: Float) {
        if (!effectsEnabled || abs(remainingVelocity) < 1f) return
        (if (remainingVelocity > 0f) start else end).onAbsorb(abs(remainingVelocity).toInt())
        invalidate()
    }

    fun dispose() {
        start.finish()
        end.finish()
    }

    /** Draws the content, then any glow on top, and asks for another frame while one moves. */
    fun draw(canvas: Canvas, content: (Canvas) -> Unit) {
        content(canvas)
        var more = false
        if (!start.isFinished) more = drawEdge(canvas, start, true) || more
        if (!end.isFinished) more = drawEdge(canvas, end, false) || more
        if (more) invalidate()
    }

    private fun drawEdge(canvas: Canvas, effect: EdgeEffect, atStart: Boolean): Boolean {
        val save = canvas.save()
        try {
            if (axis == NativeOverscrollAxis.VERTICAL) {
                effect.setSize(width, height)
                if (!atStart) {
                    canvas.translate(-width.toFloat(), height.toFloat())
                    canvas.rotate(180f, width.toFloat(), 0f)
                }
            } else {
                effect.setSize(height, width)
                if (atStart) {
                    canvas.rotate(270f)
                    canvas.translate(-height.toFloat(), 0f)
                } else {
                    canvas.rotate(90f)
                    canvas.translate(0f, -width.toFloat())
                }
            }
            return effect.draw(canvas)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    // The start glow of a horizontal axis and the end glow of a vertical one are drawn rotated, so
    // the pointer side is mirrored.
    private fun across(atStart: Boolean): Float {
        val mirrored = if (axis == NativeOverscrollAxis.HORIZONTAL) atStart else !atStart
        return if (mirrored) 1f - displacement else displacement
    }

    private fun pull(effect: EdgeEffect, fraction: Float, atStart: Boolean) {
        val across = across(atStart)
        if (Build.VERSION.SDK_INT >= 31) effect.onPullDistance(fraction, across) else effect.onPull(fraction, across)
        (if (effect === start) end else start).onRelease()
    }

    // Shrinks a pulled glow by up to the delta, returning the part of the delta it took.
    private fun release(effect: EdgeEffect, delta: Float, size: Float): Float {
        if (Build.VERSION.SDK_INT < 31) {
            effect.onRelease()
            return 0f
        }
        val pulled = effect.distance * size
        val step = minOf(abs(delta), pulled)
        effect.onPullDistance(-step / size, across(effect === start))
        return if (delta < 0f) -step else step
    }
}
