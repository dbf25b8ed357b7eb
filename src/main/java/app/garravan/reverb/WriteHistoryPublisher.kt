/*
 * Passes the file, the incident entries and the cache setter straight through to
 * RecordingIncidentStore.publishHistory.
 */
package app.garravan.reverb

import java.io.File

private class WriteHistoryPublisher : (File, List<RecordingIncident>, () -> Unit) -> Unit {
    override fun invoke(file: File, entries: List<RecordingIncident>, setCache: () -> Unit) {
        RecordingIncidentStore.publishHistory(file, entries, setCache)
    }
}
