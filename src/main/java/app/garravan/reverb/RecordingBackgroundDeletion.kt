/*
 * Starts a deletion batch asynchronously once any previous deletion job has finished, so batches
 * run one after another, and hands back the batch result through the Deferred. A thrown error is
 * reported and rethrown, and a returned result is also reported when cleanup failed, the outcome
 * count differs from the target count, or any target was retained.
 */
package app.garravan.reverb

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

internal fun launchRecordingBackgroundDeletion(
    scope: CoroutineScope,
    previous: Job?,
    deleteBatch: suspend (List<RecordingEntity>) -> RecordingDeletionBatchResult,
    targets: List<RecordingEntity>,
    reportFailure: () -> Unit,
): Deferred<RecordingDeletionBatchResult> =
    scope.async {
        val result =
            try {
                previous?.join()
                deleteBatch(targets)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                try {
                    reportFailure()
                } catch (reportError: Exception) {
                    // addSuppressed rejects an exception suppressing itself, hence the identity
                    // check.
                    if (reportError !== error) {
                        error.addSuppressed(reportError)
                    }
                }
                throw error
            }
        val cleanupFailed =
            result.cleanupFailed ||
                result.outcomes.size != targets.size ||
                result.outcomes.any { outcome -> outcome.kind == DeletionDispositionKind.RETAINED }
        if (cleanupFailed) {
            reportFailure()
        }
        result
    }
