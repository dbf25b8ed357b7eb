/*
 * Exposes directory.forceRecordingDirectoryDurable() as a singleton (File) -> Unit function value.
 */
package app.garravan.reverb

import java.io.File

internal data object MissingIncidentMarkerRetryDirectoryForcer : (File) -> Unit {
    override fun invoke(directory: File) { directory.forceRecordingDirectoryDurable() }
}
