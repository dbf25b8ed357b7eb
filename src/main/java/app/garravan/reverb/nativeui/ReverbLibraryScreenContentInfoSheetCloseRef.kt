/*
 * Hides the controller's info dialog and clears the recording it showed, the same two writes as
 * RenderSheetsRef.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController

internal class ReverbLibraryScreenContentInfoSheetCloseRef(
    private val receiver: NativeLibraryController
) : Function0<Unit> {
    override fun invoke() {
        receiver.showInfoDialog = false
        receiver.infoRecording = null
    }
}
