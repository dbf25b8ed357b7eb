/*
 * Animates a set of colors for a View on Choreographer frames. retarget and snap set new targets,
 * and each frame steps the ColorTransition state using the read duration scale. publish and
 * invalidate run after every change. A frame callback stays posted only while the state is
 * running, and detaching or closing snaps the state to its target.
 */
package garravan.ui.animation.view

import android.graphics.Color
import android.view.Choreographer
import android.view.View

import androidx.core.graphics.ColorUtils

import garravan.ui.animation.ColorTransition
import garravan.ui.components.NativeButtonInputPolicy

class ViewColorTransition(
    val view: View,
    colors: IntArray,
    val publish: () -> Unit,
    val durationScale: (() -> Float)?
) : Choreographer.FrameCallback, View.OnAttachStateChangeListener, AutoCloseable {
    internal val state = ColorTransition(colors)
    val choreographer: Choreographer = Choreographer.getInstance()
    // Without a duration scale of its own, the system animator setting decides: 1 or 0.
    val scaleReader = NativeButtonInputPolicy(
        { durationScale?.invoke() ?: if (ScaleReader()) 1f else 0f },
        ScaleReader
    )

    var posted = false
    var closed = false

    init {
        view.addOnAttachStateChangeListener(this)
    }

    fun color(index: Int): Int = state.displayed[index]

    fun isInterpolating(): Boolean = state.running && state.elapsed > 0.0

    fun retarget(vararg colors: Int) {
        if (closed) return
        require(colors.size == state.displayed.size)
        val targetChanged = !colors.contentEquals(state.target)
        if (targetChanged || state.running) {
            // Only a real change of target clears delayPressForParent, and this happens before the
            // scale is read.
            if (targetChanged) scaleReader.delayPressForParent = false
            state.retarget(colors, frameClockNanos(), scaleReader.read())
            // A detached or hidden view jumps straight to the target instead of animating, but
            // publish and invalidate still run.
            if (!view.isAttachedToWindow || !view.isShown) state.snapToTarget()
            publish()
            view.invalidate()
            schedule()
        }
    }

    fun snap(vararg colors: Int) {
        if (closed) return
        val now = frameClockNanos()
        // A duration scale of 0 is passed and the state is snapped at once, so the new colors show
        // without interpolation.
        state.retarget(colors, now, 0f)
        state.snapToTarget()
        publish()
        view.invalidate()
        schedule()
    }

    override fun doFrame(frameTimeNanos: Long) {
        // posted is cleared first because this callback has just been consumed, and schedule below
        // may post the next one.
        posted = false
        if (closed) return
        val live = view.isAttachedToWindow && view.isShown
        if (live) {
            state.frame(scaleReader.read(), frameTimeNanos)
        } else {
            state.snapToTarget()
        }
        publish()
        view.invalidate()
        schedule()
    }

    override fun onViewAttachedToWindow(view: View) = Unit

    override fun onViewDetachedFromWindow(view: View) {
        if (closed) return
        state.snapToTarget()
        choreographer.removeFrameCallback(this)
        posted = false
        publish()
        view.invalidate()
    }

    override fun close() {
        if (closed) return
        closed = true
        state.snapToTarget()
        choreographer.removeFrameCallback(this)
        posted = false
        view.removeOnAttachStateChangeListener(this)
    }

    fun schedule() {
        // posted prevents the same callback from being posted twice, and a pending callback is
        // removed once the state stops running.
        if (state.running && !posted && !closed) {
            posted = true
            choreographer.postFrameCallback(this)
        } else if (!state.running && posted) {
            choreographer.removeFrameCallback(this)
            posted = false
        }
    }
}

/** Now in the time base of Choreographer frame times (the monotonic uptime clock). */
internal fun frameClockNanos(): Long = android.os.SystemClock.uptimeMillis() * 1_000_000L

/**
 * Ink for content drawn on [container]: while [transition] blends two opaque colours and [ink]
 * falls below 4.5:1 contrast, black or white, whichever reads better; otherwise [ink] itself.
 */
fun transitionForegroundInk(transition: ViewColorTransition, container: Int, ink: Int): Int =
    if (transition.isInterpolating() && Color.alpha(container) == 255 && Color.alpha(ink) == 255 &&
        ColorUtils.calculateContrast(ink, container) < 4.5
    ) {
        if (ColorUtils.calculateContrast(Color.BLACK, container) >= ColorUtils.calculateContrast(Color.WHITE, container)) Color.BLACK else Color.WHITE
    } else {
        ink
    }
