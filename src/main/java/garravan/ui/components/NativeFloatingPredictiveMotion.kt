/*
 * Tracks back-gesture progress from 0 to 1 and animates what follows the gesture. started and
 * progressed feed live input, while committed and cancelled hand progress to a tween continuation.
 * The frame method must then advance that continuation on every frame. A cancellation interrupted
 * by a new gesture resumes by remapping raw input around an anchor, so progress does not jump.
 */
package garravan.ui.components

import app.garravan.reverb.predictiveBackCommitDurationMillis
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.tween

internal class NativeFloatingPredictiveMotion(val animateCancellation: Boolean) {
    internal var continuation: TargetBasedAnimation<Float, AnimationVector1D>? = null
    /**
     * Long.MIN_VALUE marks a continuation that has not yet seen a frame. The first frame stores
     * its time so elapsed time starts at zero.
     */
    internal var firstFrameNanos = Long.MIN_VALUE
    /**
     * Records whether the running continuation heads to 1 (commit) or to 0 (cancel). The frame
     * method uses it to pick its result, and started uses it to resume only cancellations.
     */
    internal var committedContinuation = false

    // Progress held when a gesture interrupts a running cancellation, and the raw input it starts from.
    private var heldProgress = 0f
    private var rawAnchor: Float? = null

    var progress = 0f
        private set

    var active = false

    var commitCompleted = false
        private set

    /** Commits the gesture; returns true when it completes at once without a continuation. */
    fun committed(): Boolean {
        // A commit with no prior start begins from progress 0.
        if (!active) started(0f)
        when (val duration = predictiveBackCommitDurationMillis(progress)) {
            0 -> {
                continuation = null
                firstFrameNanos = Long.MIN_VALUE
                progress = 1f
                commitCompleted = true
                return true
            }
            else -> continueTo(target = 1f, durationMillis = duration, committed = true)
        }
        return false
    }

    fun frame(durationScale: Float, frameTimeNanos: Long): Boolean {
        val currentContinuation = continuation ?: return false
        if (firstFrameNanos == Long.MIN_VALUE) firstFrameNanos = frameTimeNanos
        val elapsed =
            if (durationScale == 0f) currentContinuation.durationNanos
            else ((frameTimeNanos - firstFrameNanos) / durationScale).toLong()
        progress = currentContinuation.getValueFromNanos(elapsed)
        if (!currentContinuation.isFinishedFromNanos(elapsed)) return false
        continuation = null
        val completedCommit = committedContinuation
        commitCompleted = completedCommit
        // A finished cancellation ends the gesture. A finished commit stays active and returns
        // true.
        if (!completedCommit) active = false
        return completedCommit
    }

    fun progressed(value: Float) {
        continuation = null
        firstFrameNanos = Long.MIN_VALUE
        val raw = value.coerceIn(0f, 1f)
        val anchor = rawAnchor
        // With an anchor, input below it scales toward the held progress and input above it
        // covers the remaining range up to 1.
        progress =
            when {
                anchor == null -> raw
                raw == anchor -> heldProgress
                raw == 1f -> 1f
                // With anchor 0.5 and held progress 0.4, raw 0.25 gives 0.2 and raw 0.75 gives
                // 0.7. The earlier equality branches keep both denominators nonzero.
                raw < anchor -> heldProgress * raw / anchor
                else -> (raw - anchor) * (1f - heldProgress) / (1f - anchor) + heldProgress
            }
        active = true
    }

    fun started(value: Float) {
        // Only a running cancellation with animateCancellation enabled is resumed. Any other start
        // restarts from 0 with no anchor.
        val resumesCancellation = animateCancellation && continuation != null && !committedContinuation
        heldProgress = if (resumesCancellation) progress else 0f
        rawAnchor = if (resumesCancellation) value.coerceIn(0f, 1f) else null
        continuation = null
        firstFrameNanos = Long.MIN_VALUE
        progress = heldProgress
        active = true
        commitCompleted = false
    }

    /**
     * Returns the gesture to its resting position, animated when cancellation animation is enabled.
     */
    fun cancelled() {
        commitCompleted = false
        // When progress is not above 0, NaN included, the gesture ends at once.
        if (!animateCancellation || !active || !(progress > 0f)) {
            continuation = null
            firstFrameNanos = Long.MIN_VALUE
            active = false
            return
        }
        // An uncommitted continuation already in flight keeps running.
        if (continuation == null || committedContinuation) continueTo(0f, 160, committed = false)
    }

    fun disable() {
        continuation = null
        firstFrameNanos = Long.MIN_VALUE
        // A completed commit keeps its final progress.
        if (!commitCompleted) {
            progress = 0f
            active = false
        }
    }

    private fun continueTo(target: Float, durationMillis: Int, committed: Boolean) {
        // The new tween starts from the current progress, so interrupted motion does not jump. The
        // reset first-frame time makes its clock begin on the next frame.
        committedContinuation = committed
        continuation =
            TargetBasedAnimation(
                animationSpec = tween(durationMillis, easing = FastOutSlowInEasing),
                typeConverter = Float.VectorConverter,
                initialValue = progress,
                targetValue = target,
            )
        firstFrameNanos = Long.MIN_VALUE
    }

}
