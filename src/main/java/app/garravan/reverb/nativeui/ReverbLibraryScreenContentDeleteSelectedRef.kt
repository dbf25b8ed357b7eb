/*
 * Deletes the selected recordings, taken from the values of the controller's selectedIds; an empty
 * selection only clears the selection instead.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController

internal class ReverbLibraryScreenContentDeleteSelectedRef(
    private val receiver: NativeLibraryController
) : Function0<Unit> {
    override fun invoke() {
        val selected = receiver.selectedIds.values.toList()
        if (selected.isEmpty()) receiver.clearSelection()
        else receiver.deleteRecordings(selected)
    }
}
