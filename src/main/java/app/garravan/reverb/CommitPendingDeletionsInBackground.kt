/*
 * Applies a background batch deletion's result once its receipt completes, but only while that
 * receipt is still the controller's current one and the library stays in background commit for the
 * same undo revision. It then drops the deleted recordings, releases the batch's pending entries
 * and returns the phase to idle.
 */
package app.garravan.reverb

import kotlinx.coroutines.Deferred
import java.util.concurrent.CancellationException

internal suspend fun commitPendingDeletionsInBackground(
    receipt: Deferred<RecordingDeletionBatchResult>,
    controller: NativeLibraryController,
    revision: Long,
    pending: List<RecordingEntity>,
) {
    val backgroundDeletionReceipt = controller.backgroundDeletionReceipt
    val result = try {
        receipt.await()
    } catch (exception: CancellationException) {
        // Cancellation propagates; any other failure leaves the library state unchanged.
        throw exception
    } catch (exception: Exception) {
        return
    }
    // A newer receipt has replaced this one, so this result is stale.
    if (backgroundDeletionReceipt[0] !== receipt) return
    // Remove only the recordings that were actually deleted, and only while
    // still in BACKGROUND_COMMIT for this receipt and undo revision.
    val deletionState = controller.deletionState
    val pendingDeletions = controller.pendingDeletions
    val recordings = controller.recordings
    val updateRecordings = { updated: List<RecordingEntity> -> controller.recordings = updated }
    // Outcomes pair with pending recordings by index, so a length mismatch skips every update.
    if (result.outcomes.size != pending.size) return
    val applyRecordingsRemoval = {
        val deletedIds = pending.zip(result.outcomes)
            .filter { it.second.kind != DeletionDispositionKind.RETAINED }
            .map { it.first.id }
            .toSet()
        updateRecordings(recordings.filterNot { recording -> recording.id in deletedIds })
        releaseCompletedForegroundDeletionTargets(pendingDeletions, pending)
    }
    when (deletionState.phase) {
        LibraryDeletionState.Phase.BACKGROUND_COMMIT -> {
            if (revision == deletionState.undoRevision) {
                applyRecordingsRemoval()
                deletionState.phase = LibraryDeletionState.Phase.IDLE
                backgroundDeletionReceipt[0] = null
                controller.invalidate()
            }
        }
        else -> Unit
    }
}
