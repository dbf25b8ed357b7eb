package app.garravan.reverb

import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs a recordings move as a committed settings change: the settings are saved first, so the
 * move goes to the committed folder, and a failed save returns false before anything moves. Each
 * progress step is posted as feedback through progressText, and the outcome, counts or failure,
 * goes to report. Returns true only when the move finished.
 */
internal suspend fun runCommittedSettingsMove(
    persist: suspend () -> Boolean,
    move: suspend ((RecordingRepository.MoveProgress) -> Unit) -> RecordingRepository.MoveResult,
    report: (Result<RecordingRepository.MoveResult>) -> Unit,
    progressText: (RecordingRepository.MoveProgress) -> String
): Boolean {
    if (!persist()) return false
    val result = try {
        Result.success(move { AppFeedbackCenter.post(progressText(it), FeedbackTone.INFO) })
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }
    report(result)
    return result.isSuccess
}
