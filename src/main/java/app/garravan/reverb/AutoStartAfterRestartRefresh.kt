/*
 * Saves auto-start revisions under a lock and decides when waiting on a silence sample can end.
 */
package app.garravan.reverb

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException

/**
 * Saves the requested auto-start revision under the retention persistence lock.
 * A failure is reported to the user instead of being thrown.
 */
internal suspend fun AutoStartAfterRestart.saveAutoStart(context: Context, requestedRevision: Long) {
    try {
        // Holding the lock keeps this save from running alongside other work that takes the same
        // lock.
        withRetentionPersistenceLock {
            policy.save(context, requestedRevision)
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (thrown: Exception) {
        // Any other Exception from taking the lock or from the save ends here as an error message.
        AppFeedbackCenter.post(
            context.actionableErrorMessage(
                context.getString(R.string.auto_start_save_failed),
                thrown
            ),
            FeedbackTone.ERROR
        )
    }
}

/** True once the sample has ended or a newer revision has replaced [revision]. */
internal fun stopWaitingForAutoStart(
    savedState: Pair<SilenceSampleState, Long>,
    revision: Long
) = savedState.first.run {
    // Example: a sample that is not complete, not cancelled and has no error, saved with revision
    // 3 while waiting for 4, still stops because the revisions differ.
    complete || cancelled || error != null
} || savedState.second != revision
