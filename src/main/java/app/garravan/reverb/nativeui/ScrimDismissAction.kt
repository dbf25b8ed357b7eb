/*
 * Requests the dialog's animated dismissal when invoked, the same way DismissRequestAction does.
 */
package app.garravan.reverb.nativeui

internal class ScrimDismissAction(
    private val dialog: ReverbActionSheetDialog,
) : () -> Unit {
    override fun invoke() {
        dialog.requestAnimatedDismiss()
    }
}
