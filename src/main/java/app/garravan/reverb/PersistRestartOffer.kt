/*
 * Writes the restart-invitation handled flag on the IO dispatcher inside a NonCancellable block,
 * then either reports a save failure or, when asked, launches overlay review. Cancelling the
 * caller cannot cut off the write or the feedback that follows it.
 */
package app.garravan.reverb

import android.content.ActivityNotFoundException

import androidx.lifecycle.Lifecycle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Persists that the restart invitation was handled and, when
 * [reviewAfterCommit] is set, moves the user to overlay review.
 *
 * The decision is committed before the review activity is started, and
 * review only opens when the commit succeeded, the owner is still open and
 * the activity is resumed.  Failures are surfaced as error feedback.
 */
internal suspend fun NativeOnboardingScreenOwner.persistRestartOffer(
    reviewAfterCommit: Boolean
) {
    // Because cancellation is ignored here, the closed and RESUMED checks below are what keep
    // review from opening on an owner that has gone away.
    withContext(NonCancellable) {
        // recordRestartInvitationHandled returns its exception instead of throwing, so a failed
        // write arrives here as a non-null error.
        val error = withContext(Dispatchers.IO) {
            recordRestartInvitationHandled()
        }
        if (error != null) {
            AppFeedbackCenter.post(
                actionableErrorMessage(
                    appContext,
                    appContext.getString(R.string.restart_invitation_save_failed),
                    error
                ),
                FeedbackTone.ERROR
            )
        } else if (reviewAfterCommit && !closed &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            // Both launch failures post the same access-failed message, and the committed flag
            // stays set either way.
            try {
                activity.startActivity(overlayReviewIntent(activity))
            } catch (error: ActivityNotFoundException) {
                AppFeedbackCenter.post(
                    actionableErrorMessage(
                        activity,
                        activity.getString(R.string.settings_restart_access_failed),
                        error
                    ),
                    FeedbackTone.ERROR
                )
            } catch (error: SecurityException) {
                AppFeedbackCenter.post(
                    actionableErrorMessage(
                        activity,
                        activity.getString(R.string.settings_restart_access_failed),
                        error
                    ),
                    FeedbackTone.ERROR
                )
            }
        }
    }
}
