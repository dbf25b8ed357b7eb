/*
 * Reloads the recordings list and, while its generation is still current, installs the new list
 * and reconciles selection, transient rows and pending deletions against it before verifying the
 * playback route. It first waits on any stored background deletion receipt, so the reloaded list
 * reflects that commit. A failure marks the library as load-failed and finishes the playback
 * request. Cancellation is rethrown. Any run past the first check ends by completing its
 * generation.
 */
package app.garravan.reverb

import java.util.concurrent.CancellationException

private class RefreshRecordingsTask(
    private val controller: NativeLibraryController,
    private val generation: Long,
    private val playbackRequestToken: String?,
    private val playbackProofGeneration: Long,
) {
    suspend operator fun invoke() {
        // A refresh that is already stale does nothing, and because this return comes before the
        // try, it never reaches complete.
        if (!controller.refreshGeneration.isCurrent(generation)) return
        try {
            // Revision of a background commit that was already running when this refresh started.
            val committedRevision: Long? = controller.deletionState.revision
                .takeIf { controller.deletionState.phase == LibraryDeletionState.Phase.BACKGROUND_COMMIT }
            val committedDeletion = controller.backgroundDeletionReceipt[0]
            // Waiting here means the reloaded list already reflects the commit, so the receipt can
            // be cleared further down.
            committedDeletion?.join()
            val list = controller.refreshRecordings(controller.context)
            // This is checked again after the suspending load because a newer refresh may have
            // started in the meantime, and a stale result is dropped.
            if (controller.refreshGeneration.isCurrent(generation)) {
                // The map is built from the old list before it is replaced, so transient
                // reconciliation can compare old and new rows by id.
                val previousById = controller.recordings.associateByTo(LinkedHashMap<String, RecordingEntity>()) { it.id }
                controller.recordings = list
                controller.playbackRestoreRefreshFinished = true
                controller.waveformCatalogReady = true
                if (controller.openingPlayback != null || controller.automaticPlaybackOwner != null) {
                    controller.invalidate()
                }
                controller.hasLoaded = true
                val byId = list.associateByTo(LinkedHashMap<String, RecordingEntity>()) { it.id }
                controller.reconcileSelection(byId)
                controller.reconcileTransientRecordings(previousById, byId)
                if (controller.deletionState.phase == LibraryDeletionState.Phase.BACKGROUND_COMMIT) {
                    // The commit is cleared only if the same receipt object is still stored and
                    // the phase and revision match the snapshot. A commit that started during the
                    // load stays pending for a later refresh.
                    if (
                        committedRevision != null &&
                        committedDeletion != null &&
                        controller.backgroundDeletionReceipt[0] === committedDeletion &&
                        controller.deletionState.phase == LibraryDeletionState.Phase.BACKGROUND_COMMIT &&
                        committedRevision == controller.deletionState.revision
                    ) {
                        controller.pendingDeletions.clear()
                        controller.backgroundDeletionReceipt[0] = null
                        controller.deletionState.phase = LibraryDeletionState.Phase.IDLE
                    }
                } else if (!controller.checkingDeletionConsent || !controller.leftDuringDeletionCheck) {
                    var staleSelectionRemoved = false
                    controller.pendingDeletions.keys.toList().forEach { recordingName ->
                        val selected = controller.pendingDeletions[recordingName]
                        val refreshed = byId[recordingName]
                        // A recording missing from the new list, or a key with no value, is
                        // dropped silently. One whose action target changed is dropped as stale
                        // and triggers the changed notice.
                        if (refreshed == null || selected == null) {
                            controller.pendingDeletions.remove(recordingName)
                        } else if (!selected.sameRecordingActionTarget(refreshed)) {
                            controller.pendingDeletions.remove(recordingName)
                            staleSelectionRemoved = true
                        }
                    }
                    // With nothing left to delete, the undo job is cancelled, an UNDO phase
                    // returns to IDLE and the undo notice is cleared.
                    if (controller.pendingDeletions.isEmpty()) {
                        controller.deletionJob[0]?.cancel(null)
                        controller.deletionJob[0] = null
                        if (controller.deletionState.phase == LibraryDeletionState.Phase.UNDO) {
                            controller.deletionState.phase = LibraryDeletionState.Phase.IDLE
                        }
                        controller.clearUndoNotice(null)
                        if (staleSelectionRemoved) {
                            NativeLibraryController.showPassiveNotice(controller.context.resources.getString(R.string.delete_error_changed))
                        }
                    }
                }
                controller.playbackRoute.verified(playbackProofGeneration, playbackRequestToken)
                if (playbackRequestToken != null) controller.invalidate()
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            if (controller.refreshGeneration.isCurrent(generation)) {
                controller.playbackRestoreRefreshFinished = true
                if (controller.openingPlayback != null) controller.invalidate()
                controller.hasLoaded = false
                controller.loadFailed = true
                NativeLibraryController.showPassiveNotice(
                    controller.context.actionableErrorMessage(controller.context.resources.getString(R.string.recordings_refresh_failed), throwable),
                )
                controller.finishPlaybackRequest(null)
            }
        } finally {
            controller.refreshGeneration.complete(generation)
        }
    }
}
