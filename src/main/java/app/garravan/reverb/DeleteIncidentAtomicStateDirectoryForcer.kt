/*
 * Wraps directory.forceRecordingDirectoryDurable() as a stateless, singleton (File) -> Unit
 * function value.
 */
package app.garravan.reverb

import java.io.File

internal data object DeleteIncidentAtomicStateDirectoryForcer : (File) -> Unit {
    override fun invoke(directory: File) { directory.forceRecordingDirectoryDurable() }
}
