/*
 * Reloads the recordings list and reconciles controller state with it, guarded by a generation
 * token so only the current refresh applies its results. It waits for any in-flight background
 * deletion, swaps in the new list, then reconciles selection, transient recordings and pending
 * deletions. A background commit is finalised only if its receipt and undo revision are unchanged
 * since before the wait.
 */
package app.garravan.reverb

import java.util.concurrent.CancellationException

internal suspend fun NativeLibraryController.refreshRecordings(generation: Long) {
    // A stale generation returns before the try, so its finally block never runs and complete is
    // not called for it.
    if (!refreshGeneration.isCurrent(generation)) return
    try {
        // Revision of a background commit in flight, captured before waiting for it to finish
        val revision = if (deletionState.phase == LibraryDeletionState.Phase.BACKGROUND_COMMIT) {
            deletionState.undoRevision
        } else {
            null
        }
        // The receipt is captured once so a later identity check can tell whether another receipt
        // replaced it during the wait.
        val deferred = backgroundDeletionReceipt[0]
        deferred?.join()
        val loaded = RecordingRepository.refresh(context)
        // This is rechecked after the suspending join and repository refresh, because a newer
        // refresh may have started meanwhile.
        if (!refreshGeneration.isCurrent(generation)) return
        // The old list is indexed before it is replaced, so transient recordings can be compared
        // old against new.
        val previous = recordings.associateByTo(LinkedHashMap<String, RecordingEntity>()) { it.id }
        recordings = loaded
        hasLoaded = true
        val loadedById = loaded.associateByTo(LinkedHashMap<String, RecordingEntity>()) { it.id }
        reconcileSelection(loadedById)
        reconcileTransientRecordings(previous, loadedById)
        if (deletionState.phase != LibraryDeletionState.Phase.BACKGROUND_COMMIT) {
            var failed = false
            // The loop runs over a copy of the keys because entries are removed while iterating.
            pendingDeletions.keys.toList().forEach { id ->
                val tracked = pendingDeletions[id]
                val loadedRecording = loadedById[id]
                when {
                    loadedRecording == null || tracked == null -> pendingDeletions.remove(id)
                    !tracked.sameRecordingActionTarget(loadedRecording) -> {
                        pendingDeletions.remove(id)
                        failed = true
                    }
                }
            }
            // The deletion job is cancelled and the undo notice cleared only once nothing is
            // pending; a changed target also posts an error.
            if (pendingDeletions.isEmpty()) {
                deletionJob[0]?.cancel()
                deletionJob[0] = null
                if (deletionState.phase == LibraryDeletionState.Phase.UNDO) {
                    deletionState.phase = LibraryDeletionState.Phase.IDLE
                }
                clearUndoNotice(null)
                if (failed) {
                    AppFeedbackCenter.post(context.getString(R.string.recording_delete_failed), FeedbackTone.ERROR)
                }
            }
        } else if (revision != null && deferred != null && backgroundDeletionReceipt[0] === deferred) {
            // State is cleared only if the phase and undo revision still match what was captured,
            // so a newer commit or undo is not wiped.
            if (deletionState.phase == LibraryDeletionState.Phase.BACKGROUND_COMMIT &&
                revision == deletionState.undoRevision
            ) {
                pendingDeletions.clear()
                backgroundDeletionReceipt[0] = null
                deletionState.phase = LibraryDeletionState.Phase.IDLE
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine ends normally instead of being reported as a
        // load failure.
        throw error
    } catch (error: Exception) {
        if (refreshGeneration.isCurrent(generation)) {
            hasLoaded = false
            loadFailed = true
            AppFeedbackCenter.post(context.getString(R.string.recordings_refresh_failed), FeedbackTone.ERROR)
        }
    } finally {
        // This runs for every generation that passed the first check, including ones that went
        // stale mid-refresh.
        refreshGeneration.complete(generation)
    }
}
