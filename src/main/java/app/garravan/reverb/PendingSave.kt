/*
 * A durable save as the Library and the notifications show it while it is queued, running or
 * failed: its job id, the name and times of the recording it makes, the phase with an optional
 * progress fraction, the error of a failed attempt, and the identities of its output once known.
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
    val mediaIdentity: String? = null,
    val publishedIdentity: String? = null,
    val codecSummary: String = "",
)
