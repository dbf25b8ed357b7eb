/*
 * Holds why a deletion failed, and optionally the underlying throwable.
 */
package app.garravan.reverb

data class RecordingDeletionFailure(
    val reason: RecordingDeletionFailureReason,
    val cause: Throwable? = null,
)
