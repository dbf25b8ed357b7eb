/*
 * A durable save as the Library and the notifications show it while it is queued, running or
 * failed: its job id, the name and times of the recording it makes, the phase with an optional
 * progress fraction, the error of a failed attempt, and the id and identity of its published output once known.
 */
package app.garravan.reverb

data class PendingSave(
    val id: String,
    val displayName: String,
    val startedAtMillis: Long,
    val durationMillis: Long,
    val phase: SavePhase,
    val progress: Float? = null,
    val error: String? = null,
    val publishedRecordingId: String? = null,
    val publishedRecordingIdentity: String? = null,
    val codecSummary: String = "",
    /** When the job was admitted; the job list is kept in this order. */
    val createdAt: Long = 0L,
    /** A retired save whose recording is published stays listed, hidden, until the Library shows it. */
    val suppressed: Boolean = false,
    /** A QUEUED save found in the journal at startup rather than admitted in this process. */
    val startupDiscovered: Boolean = false,
) {
    /** A suppressed save's journal entry is retired, so its progress notification goes. */
    val terminallyRetired: Boolean get() = suppressed
}
