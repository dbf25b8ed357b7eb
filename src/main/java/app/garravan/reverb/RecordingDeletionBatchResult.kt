/*
 * Summarizes a deletion batch: the outcome of each item, which indices await consent or failed,
 * and the cleanup status.
 */
package app.garravan.reverb

data class RecordingDeletionBatchResult(
    val outcomes: List<RecordingDeletionOutcome>,
    val cleanupFailed: Boolean,
    val consentIndices: Set<Int> = emptySet(),
    val failures: Map<Int, RecordingDeletionFailure> = emptyMap(),
    val cleanupFailure: Throwable? = null,
)
