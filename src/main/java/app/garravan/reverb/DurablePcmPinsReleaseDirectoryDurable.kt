/*
 * Calls forceRecordingDirectoryDurable on the given parent directory, like the link variant.
 */
package app.garravan.reverb

import java.io.File

object DurablePcmPinsReleaseDirectoryDurable : (File) -> Unit {
    override fun invoke(parent: File) {
        parent.forceRecordingDirectoryDurable()
    }
}
