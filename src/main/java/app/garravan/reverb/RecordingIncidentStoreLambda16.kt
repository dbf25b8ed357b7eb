package app.garravan.reverb

import android.util.AtomicFile

/** Rewrites the disarmed marker, provided the stored session has not changed meanwhile. */
internal fun disarmedSessionConfirmation(file: AtomicFile): (ActiveRecordingSessionMarker) -> Unit = { marker ->
    check(RecordingIncidentStore.readSession(file) == marker) {
        "Disarmed recording session changed before durable confirmation"
    }
    RecordingIncidentStore.writeSession(file, marker)
}
