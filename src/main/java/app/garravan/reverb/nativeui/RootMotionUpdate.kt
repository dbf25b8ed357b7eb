/*
 * A no-argument function that reapplies the dialog's motion each time it is called.
 */
package app.garravan.reverb.nativeui

internal class RootMotionUpdate(
    private val dialog: ReverbActionSheetDialog,
) : () -> Unit {
    override fun invoke() {
        dialog.applyMotion()
    }
}
