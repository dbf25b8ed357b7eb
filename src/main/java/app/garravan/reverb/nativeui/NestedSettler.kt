/*
 * Forwards a velocity to settleToDismiss, exactly as DragChannelSettler does.
 */
package app.garravan.reverb.nativeui

class NestedSettler(
    private val dialog: ReverbActionSheetDialog,
) : (Float) -> Unit {
    override fun invoke(velocity: Float) {
        dialog.settleToDismiss(velocity)
    }
}
