/*
 * Passes a directory to forceRecordingDirectoryDurable as a reusable function object.
 */
package app.garravan.reverb

import java.io.File

object DurablePcmPinsLinkDirectoryDurable : (File) -> Unit {
    override fun invoke(directory: File) {
        directory.forceRecordingDirectoryDurable()
    }
}
