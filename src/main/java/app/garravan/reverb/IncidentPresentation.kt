/*
 * Holds the already formatted display strings for one recording incident next to the incident
 * itself. It also keeps the incident's epoch day and an optional live end.
 */
package app.garravan.reverb

data class IncidentPresentation(
    val incident: RecordingIncident,
    val key: String,
    val date: String,
    val stopSummary: String,
    val cause: String,
    val runtime: String,
    val age: String,
    val description: String?,
    val started: String,
    val ended: String?,
    val epochDay: Long,
    val startLabel: String,
    val durationLabel: String,
    val timeLabel: String,
    val processLabel: String,
    val liveEnd: LiveIncidentEnd?,
)
