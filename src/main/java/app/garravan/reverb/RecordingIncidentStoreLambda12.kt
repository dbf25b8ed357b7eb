/*
 * Returns a callback that replays pending incident retries owned by the app's no-backup directory:
 * first capture-interruption retries that carry an incident, then service-stop retries through
 * their own appender.
 */
package app.garravan.reverb

import android.content.Context

internal fun retryPendingIncidents(context: Context): () -> Unit = {
    RecordingIncidentStore.pendingCaptureInterruptionRetries.retryOwned(context.noBackupFilesDir.absoluteFile) { retry ->
        retry.incident?.let { RecordingIncidentStore.appendIncident(context, it, false) }
    }
    RecordingIncidentStore.pendingServiceStopIncidentRetries.retryOwned(
        context.noBackupFilesDir.absoluteFile,
        serviceStopIncidentAppender(context),
    )
}
