/*
 * Forwards the history file, the stored incidents and the cache setter unchanged to
 * RecordingIncidentStore.publishHistory.
 */
package app.garravan.reverb

import java.io.File

private class ReadHistoryPublisher : (File, List<RecordingIncident>, () -> Unit) -> Unit {
    override fun invoke(file: File, stored: List<RecordingIncident>, setCache: () -> Unit) {
        RecordingIncidentStore.publishHistory(file, stored, setCache)
    }
}
