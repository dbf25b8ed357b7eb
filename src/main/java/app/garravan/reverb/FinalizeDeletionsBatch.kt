/*
 * Deletes a batch of recordings through the repository and reports back through the Ref arguments:
 * whether cleanup failed, how many recordings were deleted and which ones. It then drops those
 * recordings from the controller's list and releases the finished pending-deletion entries.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref

internal suspend fun finalizeDeletionsBatch(
    controller: NativeLibraryController,
    pending: List<RecordingEntity>,
    failed: Ref.BooleanRef,
    deleted: Ref.IntRef,
    deletedTargets: ArrayList<RecordingEntity>,
) {
    val result = RecordingRepository.deleteBatch(pending, controller.context)
    failed.element = result.cleanupFailed
    // Outcomes pair with pending recordings by index, and zip stops at the shorter list; only
    // RETAINED counts as kept.
    for ((recording, didDelete) in pending.zip(result.outcomes)) {
        if (didDelete.kind != DeletionDispositionKind.RETAINED) {
            deleted.element += 1
            deletedTargets += recording
        }
    }
    var recordings = controller.recordings
    if (deletedTargets.isNotEmpty()) {
        val deletedById = deletedTargets.associateBy { it.id }
        recordings = recordings.filterNot { recording ->
            val deleted = deletedById[recording.id]
            // A matching id alone is not enough; the listed recording must also be the same action
            // target as the deleted one.
            deleted != null && sameRecordingActionTarget(deleted, recording)
        }
    }
    controller.recordings = recordings
    releaseCompletedForegroundDeletionTargets(controller.pendingDeletions, pending)
}

/** Drops each finished target from the pending deletions, unless its key now holds another target. */
internal fun releaseCompletedForegroundDeletionTargets(pendingDeletions: MutableMap<String, RecordingEntity>, pending: List<RecordingEntity>) {
    for (target in pending) {
        val tracked = pendingDeletions[target.id] ?: continue
        if (sameRecordingActionTarget(tracked, target)) pendingDeletions.remove(target.id)
    }
}
