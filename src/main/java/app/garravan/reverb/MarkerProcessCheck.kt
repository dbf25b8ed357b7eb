/*
 * A predicate that asks the incident store whether a session marker belongs to this process.
 */
package app.garravan.reverb

private class MarkerProcessCheck : (ActiveRecordingSessionMarker) -> Boolean {
    override fun invoke(marker: ActiveRecordingSessionMarker): Boolean =
        RecordingIncidentStore.markerBelongsToCurrentProcess(marker)
}
