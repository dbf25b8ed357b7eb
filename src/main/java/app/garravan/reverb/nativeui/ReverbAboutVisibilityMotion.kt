package app.garravan.reverb.nativeui

import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.TweenSpec
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.spring
import garravan.ui.unit.IntOffset

/**
 * Mutable per-frame state for the enter and exit motion; finished needs configuration plus both
 * tracks done.
 */
internal class ReverbAboutVisibilityMotion {
    var configured = false
    var alpha = 0f
    var translation = IntOffset.Zero
    var fullHeight = 0

    var offsetFinished = false
    var alphaFinished = false
    lateinit var offset: TargetBasedAnimation<IntOffset, AnimationVector2D>
    lateinit var fade: TargetBasedAnimation<Float, AnimationVector1D>
    var offsetStartNanos = 0L
    var alphaStartNanos = 0L
    var playTimeNanos = 0L
    var firstFrameNanos = Long.MIN_VALUE
    var offsetVelocity: AnimationVector2D? = null
    var alphaVelocity: AnimationVector1D? = null
    var exiting = false

    val finished: Boolean
        get() = configured && offsetFinished && alphaFinished

    fun retargetOffset(target: IntOffset, undamped: TweenSpec<IntOffset>) {
        // Retargeting to the same value keeps the running animation and its start time.
        if (offset.targetValue == target) return
        // An offset still in flight continues with a spring so its velocity carries over.
        val spec = if (offsetFinished) undamped else spring(visibilityThreshold = IntOffset(1, 1))
        offset = TargetBasedAnimation(
            animationSpec = spec,
            typeConverter = IntOffset.VectorConverter,
            initialValue = translation,
            targetValue = target,
            initialVelocityVector = offsetVelocity
        )
        // Play time is measured from this point, so the new animation starts at zero instead of
        // jumping ahead.
        if (finished) {
            firstFrameNanos = Long.MIN_VALUE
            playTimeNanos = 0L
        }
        offsetStartNanos = playTimeNanos
        offsetFinished = false
    }

    /**
     * Samples both tracks for this frame; the clock starts at the first frame after a (re)start.
     * Without a fade the panel is fully opaque. Returns true only on the frame where the motion
     * finishes, so the caller delivers the end once.
     */
    fun frame(frameTimeNanos: Long): Boolean {
        if (!configured || finished) return false
        if (firstFrameNanos == Long.MIN_VALUE) firstFrameNanos = frameTimeNanos
        playTimeNanos = frameTimeNanos - firstFrameNanos
        if (!offsetFinished) {
            val time = playTimeNanos - offsetStartNanos
            translation = offset.getValueFromNanos(time)
            offsetVelocity = offset.getVelocityVectorFromNanos(time)
            offsetFinished = offset.isFinishedFromNanos(time)
        }
        if (!alphaFinished) {
            if (::fade.isInitialized) {
                val time = playTimeNanos - alphaStartNanos
                alpha = fade.getValueFromNanos(time)
                alphaVelocity = fade.getVelocityVectorFromNanos(time)
                alphaFinished = fade.isFinishedFromNanos(time)
            } else {
                alpha = 1f
                alphaFinished = true
            }
        }
        return finished
    }

    /** The motion has settled, so no velocity carries over into the next animation. */
    fun deliverAnimationEnd() {
        offsetVelocity = null
        alphaVelocity = null
    }
}
