/*
 * Commits a background deletion once its receipt completes, but only if nothing has superseded it.
 * The receipt must still sit in slot 0 of backgroundDeletionReceipt, the phase must be
 * BACKGROUND_COMMIT at the same revision, and the outcomes must match pending one to one.
 */
package app.garravan.reverb

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * Waits for the background deletion [receipt] and, while it is still the current receipt and the
 * deletion state is at [revision], commits the outcome for [pending].
 */
private fun NativeLibraryController.handOffPendingDeletions(
    receipt: Deferred<RecordingDeletionBatchResult>,
    revision: Long,
    pending: List<RecordingEntity>,
) {
    scope.launch {
        val result = try {
            receipt.await()
        } catch (error: CancellationException) {
            throw error
        } catch (ignored: Exception) {
            // A failed background deletion leaves the state as it is.
            return@launch
        }
        if (backgroundDeletionReceipt[0] !== receipt) return@launch
        val state = deletionState
        val deletions = pendingDeletions
        // A count mismatch, such as 3 outcomes for 4 pending recordings, leaves everything
        // untouched.
        if (result.outcomes.size != pending.size) {
            return@launch
        }
        if (state.phase == LibraryDeletionState.Phase.BACKGROUND_COMMIT) {
            if (revision != state.revision) return@launch
            for (entity in pending) {
                deletions.remove(entity.id)
            }
            state.phase = LibraryDeletionState.Phase.IDLE
            // Clearing the slot makes any other coroutine still holding this receipt fail the
            // identity check above.
            backgroundDeletionReceipt[0] = null
            invalidate()
        }
    }
}
