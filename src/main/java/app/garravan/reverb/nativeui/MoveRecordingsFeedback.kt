/*
 * Turns the result of a recordings move into one localized message and tone posted to
 * AppFeedbackCenter. A success joins up to three plural count phrases, and a failed Result posts a
 * fixed error string.
 */
package app.garravan.reverb.nativeui

import android.content.res.Resources
import app.garravan.reverb.AppFeedbackCenter
import app.garravan.reverb.FeedbackTone
import app.garravan.reverb.R
import app.garravan.reverb.RecordingRepository

internal class MoveRecordingsFeedback(
    private val resources: Resources
) : (Result<RecordingRepository.MoveResult>) -> Unit {
    override fun invoke(result: Result<RecordingRepository.MoveResult>) {
        result.fold(
            onSuccess = { outcome ->
                val parts = mutableListOf<String>()
                if (outcome.moved > 0) {
                    // The count is passed twice: once to pick the plural form and once as the
                    // format argument.
                    parts += resources.getQuantityString(
                        R.plurals.move_recordings_done,
                        outcome.moved,
                        outcome.moved
                    )
                }
                if (outcome.failed > 0) {
                    parts += resources.getQuantityString(
                        R.plurals.move_recordings_failed_count,
                        outcome.failed,
                        outcome.failed
                    )
                }
                if (outcome.cleanupFailed > 0) {
                    // If moved, failed and cleanupFailed are all zero, parts stays empty, so the
                    // joined text is blank and the move_recordings_none string is used instead.
                    parts += resources.getQuantityString(
                        R.plurals.move_recordings_cleanup_failed,
                        outcome.cleanupFailed,
                        outcome.cleanupFailed
                    )
                }
                val message = parts.joinToString(" ")
                    .ifBlank { resources.getString(R.string.move_recordings_none) }
                val tone = if (outcome.failed > 0 || outcome.cleanupFailed > 0) {
                    // Any failed or cleanup-failed item makes the whole message an error, even
                    // when others moved, for example 3 moved and 1 failed.
                    FeedbackTone.ERROR
                } else {
                    FeedbackTone.SUCCESS
                }
                AppFeedbackCenter.post(message, tone)
            },
            onFailure = {
                AppFeedbackCenter.post(
                    resources.getString(R.string.move_recordings_failed),
                    FeedbackTone.ERROR
                )
            }
        )
    }
}
