/*
 * Pairs a recording id with a generation, and hashCode multiplies the id's hash by 31 before
 * adding the generation's hash.
 */
package app.garravan.reverb

internal data class RecordingOperationToken(
    val generation: Long,
    val recordingId: String,
) {
    override fun hashCode(): Int = recordingId.hashCode() * 31 + generation.hashCode()

    override fun toString(): String = "RecordingOperationToken(recordingId=$recordingId, generation=$generation)"
}
