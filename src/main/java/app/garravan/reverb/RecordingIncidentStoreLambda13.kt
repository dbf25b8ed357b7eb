/*
 * Wraps a read of the stored session marker as a deferred callback.
 */
package app.garravan.reverb

import android.util.AtomicFile

internal fun sessionReader(file: AtomicFile): () -> ActiveRecordingSessionMarker? = {
    RecordingIncidentStore.readSession(file)
}
