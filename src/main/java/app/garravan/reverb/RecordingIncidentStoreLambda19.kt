/*
 * Defers durable deletion of a session file, if it exists, into a callback.
 */
package app.garravan.reverb

import android.util.AtomicFile

internal fun durableSessionDeletion(file: AtomicFile): () -> Unit = {
    RecordingIncidentStore.deleteAtomicDurablyIfPresent(file)
}
