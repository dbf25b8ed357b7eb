/*
 * Requests a timeline snapshot of a slot for export, marking the owner as preparing and publishing
 * before the recorder call.
 */
package app.garravan.reverb

internal class SnapshotRequestAction(
    private val receiver: NativeCaptureUiOwner,
) : (ReverbService.BufferSlot) -> Unit {

    override fun invoke(slot: ReverbService.BufferSlot) {
        val recorder = receiver.service ?: return
        if (!receiver.serviceStateHydrated || receiver.isSaving || receiver.isPreparingRange) {
            return
        }

        // Shares its counter with custom-range export, so the numbers rise across both request
        // kinds.
        val requestGeneration = ++receiver.bookkeeping.timelineSnapshotRequestGeneration
        receiver.isPreparingRange = true
        receiver.publish()
        recorder.acquireTimelineSnapshot(
            slot,
            NativeCaptureUiOwnerExportSnapshotCallback(requestGeneration, receiver, slot, recorder),
        )
    }
}
