/*
 * Splits recordings into an undo list and a prompt list.
 */
package app.garravan.reverb

data class RecordingDeletionPlan(
    val undo: List<RecordingEntity>,
    val prompt: List<RecordingEntity>,
)
