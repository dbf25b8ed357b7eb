/*
 * A no-argument function that asks the dialog for an animated dismissal.
 */
package app.garravan.reverb.nativeui

internal class DismissRequestAction(
    private val dialog: ReverbActionSheetDialog,
) : () -> Unit {
    override fun invoke() {
        dialog.requestAnimatedDismiss()
    }
}
