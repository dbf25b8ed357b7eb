/*
 * Plans a deletion batch without cancellation and routes it: recordings needing consent go to a
 * queued prompt whose receipt later triggers finalizeDeletions, those removable now get an undo
 * offer, and everything is handed off when the controller is closed or was left during the check.
 * The finally blocks settle awaitingDeletionPrompt, deletionPlaybackTargets and
 * checkingDeletionConsent on every exit.
 */
package app.garravan.reverb

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

/**
 * Plans the deletion of [batch] without being cancelled, asks for consent where the plan needs it and
 * offers undo for the recordings that can be removed right away.
 */
private fun NativeLibraryController.checkDeletionConsent(batch: ArrayList<RecordingEntity>, app: Context) {
    // Starting undispatched runs the body in the caller's frame up to its first suspension.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            withContext(NonCancellable) {
                val plan = try {
                    planDeletion(app, batch)
                } catch (error: Exception) {
                    // Planning failed: hand off or restart the undo deadline, then report the failure.
                    if (closed || leftDuringDeletionCheck) {
                        handOffPendingDeletions()
                    } else {
                        undoNotice?.let { startUndoDeadline(it.window) }
                    }
                    // Cancellation is rethrown only after the undo deadline has been restarted or
                    // handed off, so no error notice is shown for it.
                    if (error is CancellationException) throw error
                    NativeLibraryController.showPassiveNotice(
                        actionableErrorMessage(
                            app,
                            fallback = app.getString(R.string.delete_error_catalog),
                            cause = error,
                        ),
                    )
                    return@withContext
                }
                val prompt = plan.prompt
                val immediate = plan.undo
                val receipt = if (prompt.isEmpty()) null else {
                    if (!closed) {
                        // While this flag is set, the outer finally keeps deletionPlaybackTargets
                        // instead of clearing them.
                        awaitingDeletionPrompt = true
                    }
                    enqueueDeletionPrompt(prompt)
                }
                try {
                    if (closed || leftDuringDeletionCheck) {
                        // Entries are parked by id, so a duplicate id keeps only its last entity;
                        // the finally below hands them off.
                        immediate.forEach { pendingDeletions[it.id] = it }
                    } else if (immediate.isNotEmpty()) {
                        offerDeletionUndo(immediate)
                    } else if (receipt == null) {
                        undoNotice?.let { startUndoDeadline(it.window) }
                    }
                } finally {
                    if (closed || leftDuringDeletionCheck) {
                        handOffPendingDeletions()
                    }
                    // Only the recordings waiting for consent keep their playback reservation.
                    val ownedPlaybackTargets = prompt.map { it.recording }
                    deletionPlaybackTargets = ownedPlaybackTargets
                    if (receipt != null && !closed) {
                        // Awaiting in a separate coroutine lets this check finish and clear
                        // checkingDeletionConsent while the prompt is still open.
                        scope.launch(start = CoroutineStart.UNDISPATCHED) {
                            receipt.await()
                            finalizeDeletions()
                        }
                    }
                }
            }
        } finally {
            if (!awaitingDeletionPrompt) {
                deletionPlaybackTargets = emptyList()
            }
            checkingDeletionConsent = false
        }
    }
}
