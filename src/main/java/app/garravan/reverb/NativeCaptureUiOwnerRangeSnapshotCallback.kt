/*
 * Receives the snapshot for a custom range request and keeps it as the owner's range snapshot. It
 * keeps the snapshot only while the request generation, the pending slot and the selected buffer
 * all still match, and closes every snapshot it does not keep.
 */
package app.garravan.reverb

class NativeCaptureUiOwnerRangeSnapshotCallback(
    private val requestGeneration: Long,
    private val owner: NativeCaptureUiOwner,
    private val slot: ReverbService.BufferSlot,
    private val service: ReverbService
) : (ReverbService.TimelineSnapshot?) -> Unit {
    override fun invoke(snapshot: ReverbService.TimelineSnapshot?) {
        val currentGeneration = owner.bookkeeping.timelineSnapshotRequestGeneration
        val pendingSlot = owner.bookkeeping.pendingCustomRangeBuffer
        val selectedBuffer = owner.selectedBuffer
        // All three must match. For example, if the user selected another buffer in the meantime,
        // the snapshot is closed by the lower path.
        if (
            requestGeneration == currentGeneration &&
                pendingSlot == slot &&
                selectedBuffer == slot
        ) {
            owner.bookkeeping.pendingCustomRangeBuffer = null
            owner.isPreparingRange = false
            if (owner.screenAlive.get() && owner.service === service) {
                if (snapshot != null && snapshot.lease.durationSeconds > 0.0) {
                    // The earlier range snapshot is closed before it is replaced, so only one is
                    // held at a time.
                    closeCaptureSnapshotsBestEffort(owner.rangeSnapshot)
                    owner.rangeSnapshot = snapshot
                    owner.rangeSnapshotBuffer = slot
                } else {
                    closeCaptureSnapshotsBestEffort(snapshot)
                    // An empty result clears the buffer link, but the earlier range snapshot stays
                    // in place.
                    owner.rangeSnapshotBuffer = null
                    AppFeedbackCenter.post(
                        owner.context.resources.getString(R.string.nothing_to_export),
                        FeedbackTone.INFO
                    )
                }
            } else {
                closeCaptureSnapshotsBestEffort(snapshot)
            }
            owner.publish()
            return
        }
        closeCaptureSnapshotsBestEffort(snapshot)
        // With the same generation but a different slot or selection, this is still this request's
        // answer, so pending state is cleared. An older generation leaves the newer request's
        // pending state alone.
        if (requestGeneration == owner.bookkeeping.timelineSnapshotRequestGeneration) {
            owner.bookkeeping.pendingCustomRangeBuffer = null
            owner.isPreparingRange = false
            owner.publish()
        }
    }
}
