/*
 * Tracks a predictive back gesture's progress and, once the gesture is committed, runs a
 * continuation that carries progress to 1. A gesture is reset by started, ended by cancelled, and
 * committed by committed, which either snaps progress to 1 or builds an eased tween from the
 * current progress. The host then calls frame on each display frame until it reports completion.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.predictiveBackCommitDurationMillis
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.tween

internal class ReverbAboutPredictiveMotion {
    var active = false
    var committedContinuation = false
        private set
    var commitCompleted = false
    var progress = 0f
    internal var continuation: TargetBasedAnimation<Float, AnimationVector1D>? = null
    internal var firstFrameNanos = Long.MIN_VALUE

    fun started() {
        continuation = null
        firstFrameNanos = Long.MIN_VALUE
        progress = 0f
        active = true
        commitCompleted = false
    }

    fun cancelled() {
        continuation = null
        firstFrameNanos = Long.MIN_VALUE
        active = false
        commitCompleted = false
    }

    /**
     * Returns true when the computed duration is zero, so the commit completes at once; otherwise
     * it returns false and frame must drive the tween to the end.
     */
    fun committed(): Boolean {
        // A commit with no prior start resets state first, so the tween then runs from progress 0.
        if (!active) started()
        val duration = predictiveBackCommitDurationMillis(progress)
        if (duration == 0) {
            continuation = null
            firstFrameNanos = Long.MIN_VALUE
            progress = 1f
            commitCompleted = true
            return true
        }
        committedContinuation = true
        continuation = TargetBasedAnimation(
            animationSpec = tween(
                durationMillis = duration,
                easing = FastOutSlowInEasing
            ),
            typeConverter = Float.VectorConverter,
            initialValue = progress,
            targetValue = 1f
        )
        // The clock restarts on the next frame, so play time is measured from that frame.
        firstFrameNanos = Long.MIN_VALUE
        return false
    }

    fun frame(scale: Float, frameTimeNanos: Long): Boolean {
        val running = continuation ?: return false
        if (firstFrameNanos == Long.MIN_VALUE) firstFrameNanos = frameTimeNanos
        val start = firstFrameNanos
        // A scale of zero jumps straight to the end; otherwise elapsed time is divided by the
        // scale, e.g. 200 ms elapsed at scale 2 gives 100 ms of play time.
        val playTime = if (scale == 0f) running.durationNanos
        else ((frameTimeNanos - start) / scale).toLong()
        progress = running.getValueFromNanos(playTime)
        if (!running.isFinishedFromNanos(playTime)) return false

        continuation = null
        // The continuation is dropped, and the result mirrors committedContinuation, which also
        // sets commitCompleted.
        return committedContinuation.also { completed ->
            commitCompleted = completed
            if (!completed) active = false
        }
    }
}
