/*
 * Describes one recording incident; its derived flags read sentinel values in the timestamp
 * fields.
 */
package app.garravan.reverb

data class RecordingIncident(
    val occurredAtMillis: Long,
    val resumedAtMillis: Long = -1,
    val acknowledgedAtMillis: Long = 0,
    val kind: RecordingIncidentKind,
    val exitReason: Int = 0,
    val exitStatus: Int = Int.MIN_VALUE,
    val pid: Int = 0,
    val importance: Int = Int.MIN_VALUE,
    val pssKb: Long = -1,
    val rssKb: Long = -1,
    val processStartedAtMillis: Long = -1,
    val captureArmedAtMillis: Long = -1,
    val description: String? = null,
    val observationId: Long = 0,
    val ongoingPolicyDuration: AutoStartPolicy? = null,
) {
    val acknowledged: Boolean get() = acknowledgedAtMillis > 0
    /**
     * Long.MIN_VALUE is a sentinel that is not positive, so a deleted incident never counts as
     * acknowledged.
     */
    val deleted: Boolean get() = acknowledgedAtMillis == Long.MIN_VALUE
    /**
     * Requires resumedAtMillis to be exactly 0; with the default of -1, a new unexpected-shutdown
     * incident is not pending.
     */
    val recoveryPending: Boolean
        get() = kind == RecordingIncidentKind.UNEXPECTED_SHUTDOWN && resumedAtMillis == 0L
}
