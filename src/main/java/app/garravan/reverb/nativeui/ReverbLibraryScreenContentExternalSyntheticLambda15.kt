/*
 * Undoes a pending deletion for the notice captured when this lambda was created. deletionJob is a
 * one-slot holder, so a null job means nothing is pending and nothing happens.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.LibraryDeletionState
import app.garravan.reverb.LibraryDeletionState.Phase
import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.NativeLibraryUndoNotice

import kotlinx.coroutines.Job

class ReverbLibraryScreenContentExternalSyntheticLambda15(
    @JvmField val content: ReverbLibraryScreenContent,
    @JvmField val notice: NativeLibraryUndoNotice,
) : Function0<Unit> {

    override fun invoke() {
        val nativeLibraryController: NativeLibraryController = content.owner
        val jLongValue = notice.window
        val deletionJob = nativeLibraryController.deletionJob
        val job: Job? = deletionJob[0]
        if (job != null) {
            val deletionState: LibraryDeletionState = nativeLibraryController.deletionState
            // Only undo while the deletion is still in the undo window this notice belongs to.
            if (deletionState.phase == Phase.UNDO && jLongValue == deletionState.undoRevision) {
                // The phase is reset, the job cancelled and the slot emptied before the pending
                // set is cleared. The full recordings list is then republished so rows hidden for
                // deletion reappear, the notice for this revision is dismissed, and a refresh with
                // false follows.
                deletionState.phase = Phase.IDLE
                job.cancel(null)
                deletionJob[0] = null
                nativeLibraryController.pendingDeletions.clear()
                nativeLibraryController.input.callbacks.onVisibleRecordingsChanged.invoke(nativeLibraryController.recordings)
                nativeLibraryController.clearUndoNotice(jLongValue)
                nativeLibraryController.refresh(false)
            }
        }
    }
}
