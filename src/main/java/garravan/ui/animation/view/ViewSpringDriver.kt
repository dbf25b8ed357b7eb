/*
 * Drives a spring animation one frame at a time. retarget gives the motion a new target, publishes
 * the value, invalidates the view and posts a frame callback. Each doFrame advances the motion
 * with the current duration scale and posts again while the motion is running. The framePosted
 * flag keeps at most one callback queued, and close removes it and stops the motion.
 */
package garravan.ui.animation.view

import android.view.Choreographer
import android.view.View

import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.SpringValue
import garravan.ui.animation.core.AnimationVector
import garravan.ui.reverb.`IncidentsHeader$$ExternalSyntheticLambda1`

/**
 *  Advances [state] on choreographer frames, publishing each value and
 *  invalidating [view] until the motion stops or the driver is closed.
 */
internal class ViewSpringDriver(
    val view: View,
    val state: SpringValue,
    val publish: (Any?) -> Unit,
    val durationScale: () -> Float,
) : Choreographer.FrameCallback, AutoCloseable {

    val choreographer: Choreographer = Choreographer.getInstance()

    var closed = false

    /**
     * True while a frame callback is queued with the choreographer; postIfRunning checks it so the
     * same callback is never queued twice.
     */
    var framePosted = false

    constructor(
        view: View,
        state: SpringValue,
        publish: (Any?) -> Unit,
    ) : this(
        view,
        state,
        publish,
        `IncidentsHeader$$ExternalSyntheticLambda1`(view, 2) as () -> Float,
    )

    fun retarget(target: Any?) {
        if (closed) return

        val scale = durationScale()
        val motion: AnimatedValue<Any?, AnimationVector> = state.motion
        // A target equal to the current one returns here, so nothing is published, invalidated or
        // posted again.
        if (target == motion.target) return

        motion.target(target, scale)

        publish(state.motion.value)
        view.invalidate()

        postIfRunning()
    }

    fun postIfRunning() {
        if (!closed &&
            state.motion.running &&
            !framePosted
        ) {
            framePosted = true
            choreographer.postFrameCallback(this)
        }
    }

    override fun close() {
        closed = true

        // The callback is removed before the flag is cleared, and closed is already set, so a
        // later retarget or postIfRunning cannot queue it again.
        choreographer.removeFrameCallback(this)
        framePosted = false

        state.motion.stop()
    }

    override fun doFrame(frameTimeNanos: Long) {
        // The flag is cleared first because the choreographer has already used up this callback;
        // if it stayed set, postIfRunning could never post the next frame.
        framePosted = false

        if (closed) return

        state.motion.frame(durationScale(), frameTimeNanos)

        publish(state.motion.value)

        view.invalidate()

        postIfRunning()
    }
}
