/*
 * Outcome of deleting a recording: done, waiting on consent for a target, or failed.
 */
package app.garravan.reverb

internal sealed interface RecordingDeletionAttempt {
	data object Deleted : RecordingDeletionAttempt
	data class NeedsConsent(val target: RecordingDeletionConsentTarget) : RecordingDeletionAttempt
	data class Failed(val failure: RecordingDeletionFailure) : RecordingDeletionAttempt
}
