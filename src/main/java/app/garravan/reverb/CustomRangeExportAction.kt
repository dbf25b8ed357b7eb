/*
 * Starts a custom-range export for a slot. After its guards it marks the owner as preparing a
 * range for that slot, publishes, and asks the recorder for a timeline snapshot whose callback
 * receives the request generation.
 */
package app.garravan.reverb

internal class CustomRangeExportAction(
    private val receiver: NativeCaptureUiOwner,
) : (ReverbService.BufferSlot) -> Unit {

    override fun invoke(slot: ReverbService.BufferSlot) {
        if (!receiver.serviceStateHydrated || receiver.isSaving || receiver.isPreparingRange) {
            return
        }
        val recorder = receiver.service ?: return
        // Negative durations clamp to 0, so a slot that reports -2.0 seconds gets the
        // nothing-to-export notice instead of a snapshot.
        val duration = if (slot == ReverbService.BufferSlot.ONE_SHOT) {
            receiver.oneShotDurationSeconds
        } else {
            receiver.loopingDurationSeconds
        }.coerceAtLeast(0f)
        if (duration <= 0f) {
            AppFeedbackCenter.post(receiver.context.resources.getString(R.string.nothing_to_export), FeedbackTone.INFO)
            return
        }

        val requestGeneration = ++receiver.bookkeeping.timelineSnapshotRequestGeneration
        receiver.bookkeeping.pendingCustomRangeBuffer = slot
        receiver.rangeSnapshotBuffer = slot
        receiver.isPreparingRange = true
        receiver.publish()
        recorder.acquireTimelineSnapshot(
            slot,
            NativeCaptureUiOwnerRangeSnapshotCallback(requestGeneration, receiver, slot, recorder),
        )
    }
}
