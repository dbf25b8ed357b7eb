/*
 * Closes the info sheet by hiding the info dialog and clearing its recording on the controller.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController

internal class ReverbLibraryScreenContentRenderSheetsRef(
    private val receiver: NativeLibraryController
) : Function0<Unit> {
    override fun invoke() {
        receiver.showInfoDialog = false
        receiver.infoRecording = null
    }
}
