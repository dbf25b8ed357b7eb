/*
 * A no-argument callback that only calls clearSelection on the controller it holds.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController

internal class ReverbLibraryScreenContentClearSelectionRef(
    private val receiver: NativeLibraryController
) : Function0<Unit> {
    override fun invoke() {
        receiver.clearSelection()
    }
}
