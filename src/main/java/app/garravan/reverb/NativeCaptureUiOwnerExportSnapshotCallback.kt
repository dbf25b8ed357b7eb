/*
 * Handles the snapshot delivered for a whole-buffer export. It either turns the snapshot into a
 * full-length export range or closes it and reports why nothing was exported.
 */
package app.garravan.reverb

class NativeCaptureUiOwnerExportSnapshotCallback(
    private val generation: Long,
    private val owner: NativeCaptureUiOwner,
    private val slot: ReverbService.BufferSlot,
    private val service: ReverbService
) : (ReverbService.TimelineSnapshot?) -> Unit {
    override fun invoke(snapshot: ReverbService.TimelineSnapshot?) {
        val context = owner.context
        // A different generation means a newer request replaced this one. The snapshot is closed,
        // and isPreparingRange is left for the newer request to clear.
        if (
            generation != owner.bookkeeping.timelineSnapshotRequestGeneration
        ) {
            closeCaptureSnapshotsBestEffort(snapshot)
            return
        }
        owner.isPreparingRange = false
        // The screen is gone or the service was rebound, so the snapshot is released, but publish
        // still runs so the cleared preparing flag shows.
        if (!owner.screenAlive.get() || owner.service !== service) {
            closeCaptureSnapshotsBestEffort(snapshot)
            owner.publish()
            return
        }
        // A null snapshot or a duration of zero or less is reported as nothing to export.
        if (
            snapshot == null ||
                snapshot.lease.durationSeconds <= 0.0
        ) {
            closeCaptureSnapshotsBestEffort(snapshot)
            AppFeedbackCenter.post(
                context.resources.getString(R.string.nothing_to_export),
                FeedbackTone.INFO
            )
            owner.publish()
            return
        }
        val snapshotDuration = snapshot.lease.durationSeconds
        // The range spans from 0 to the full length. For example, 12.5 seconds gives 0f to 12.5f,
        // and the range remembers the slot and that duration.
        val range = buildCustomExportRange(
            snapshotDuration,
            0f,
            snapshotDuration.toFloat(),
            currentExportConfig(context, service)
        ).copy(memory = ExportRangeMemory(slot, snapshotDuration))
        owner.queueOrStartExport(service, range, snapshot)
    }
}
