/*
 * An incident about an interrupted capture that could not be written when it happened, kept for
 * a later retry: the store root it belongs to, the process it concerns (pid and start time), when
 * it happened and why, and the incident to append. Two retries for the same root, process, stop
 * token and publication epoch are the same retry.
 */
package app.garravan.reverb

import java.io.File

internal data class PendingProcessIncidentRetry(
    val root: File,
    val occurredAtMillis: Long,
    val description: String,
    val expectedPid: Int,
    val expectedProcessStartElapsedRealtimeMillis: Long,
    val incident: RecordingIncident,
    val stopToken: Map<String, Any?>? = null,
    val publicationEpoch: Long = 0L,
)
