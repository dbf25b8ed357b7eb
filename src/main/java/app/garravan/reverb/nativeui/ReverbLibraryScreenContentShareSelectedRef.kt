/*
 * Shares every selected recording, passing the values of the controller's selectedIds as a list.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController

internal class ReverbLibraryScreenContentShareSelectedRef(
    private val receiver: NativeLibraryController
) : Function0<Unit> {
    override fun invoke() {
        receiver.shareRecordings(receiver.selectedIds.values.toList())
    }
}
