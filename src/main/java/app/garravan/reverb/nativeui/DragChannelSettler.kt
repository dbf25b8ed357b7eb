/*
 * Passes a release velocity on to the dialog's settleToDismiss.
 */
package app.garravan.reverb.nativeui

class DragChannelSettler(
    private val dialog: ReverbActionSheetDialog,
) : (Float) -> Unit {
    override fun invoke(velocity: Float) {
        dialog.settleToDismiss(velocity)
    }
}
