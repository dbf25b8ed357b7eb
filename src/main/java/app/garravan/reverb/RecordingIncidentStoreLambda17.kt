/*
 * Returns a callback that queues a capture-interruption incident retry for a session marker and
 * then signals that history changed. A single current-time reading stamps both the retry and its
 * incident, so their times always match.
 */
package app.garravan.reverb

import android.content.Context

internal fun captureInterruptionRetryEnqueuer(context: Context): (ActiveRecordingSessionMarker) -> Unit = { marker ->
    val nowMillis = System.currentTimeMillis()
    val description = "Capture stopped because known-Stop incident state could not be persisted"
    val retry =
        PendingProcessIncidentRetry(
            context.noBackupFilesDir.absoluteFile,
            nowMillis,
            description,
            marker.pid,
            marker.processStartElapsedRealtimeMillis,
            RecordingIncidentStore.incidentWithoutExitEvidence(marker, nowMillis, description),
        )
    RecordingIncidentStore.pendingCaptureInterruptionRetries.enqueue(retry)
    RecordingIncidentStore.signalHistoryChanged()
}
