/*
 * Hides the controller's rename dialog and clears the recording it was renaming; nothing else
 * changes.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController

internal class ReverbLibraryScreenContentCloseRenameRef(
    private val receiver: NativeLibraryController
) : Function0<Unit> {
    override fun invoke() {
        receiver.showRenameDialog = false
        receiver.renameRecording = null
    }
}
