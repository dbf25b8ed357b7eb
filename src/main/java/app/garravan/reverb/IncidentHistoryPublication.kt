/*
 * Pairs a file with a list of recording incidents as one pending value.
 */
package app.garravan.reverb

import java.io.File

class IncidentHistoryPublication {
    data class Pending(val file: File, val incidents: List<RecordingIncident>)
}
