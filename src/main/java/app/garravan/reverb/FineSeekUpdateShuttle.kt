/*
 * Feeds one fine-seek shuttle step to the preview controller while a shuttle is active and the
 * duration is positive. It takes the target's current preview value, which is always the playhead
 * outside trim mode, and projects it by the step within that target's limits. It passes the result
 * on in seconds.
 */
package app.garravan.reverb

import app.garravan.reverb.FineSeekPositionKt.inlineFineSeekLimits
import garravan.ui.reverb.InlineFineSeekTarget

/** Projects fine-seek shuttle updates onto the preview controller. */
internal class FineSeekUpdateShuttle(
    private val owner: NativeRecordingInlinePlayerController.Revision
) : (Float, Float) -> Unit? {
    override fun invoke(velocityPxPerSecond: Float, dtSeconds: Float): Unit? = with(owner) {
        if (!playbackBookkeeping.fineSeekShuttleActive || duration <= 0) return@with
        val target = if (trimMode) fineSeekTarget else InlineFineSeekTarget.PLAYHEAD
        val values = currentInlineFineSeekValues()
        val activePreview = when (target) {
            InlineFineSeekTarget.PLAYHEAD -> values.cursorMillis
            InlineFineSeekTarget.TRIM_START -> values.startMillis
            InlineFineSeekTarget.TRIM_END -> values.endMillis
        }
        val sample = inlineFineSeekLimits(duration, target)
        // project works in milliseconds, for example dt 0.016 s becomes 16 ms, and its result is
        // divided by 1000 for the controller.
        fineSeekPreviewController.updateShuttle(
            position = playbackBookkeeping.fineSeekPosition.project(
                target,
                activePreview.toDouble(),
                dtSeconds * 1_000.0,
                sample.first.toDouble(),
                sample.last.toDouble()
            ) / 1_000.0,
            velocityPxPerSecond = velocityPxPerSecond
        )
    }
}
