/*
 * Starts the expand animation once the anchors provide an expanded position. Cancels that
 * animation and clears it when the position disappears. Motion is then reapplied on every call.
 */
package app.garravan.reverb.nativeui

import kotlinx.coroutines.launch

internal class RootShowEffectUpdate(
    private val dialog: ReverbActionSheetDialog,
) : () -> Unit {
    override fun invoke() {
        val expanded = dialog.state.anchors?.expanded
        // The null check on showEffect stops repeated calls from launching a second expand while
        // one is still stored.
        if (expanded != null && dialog.showEffect == null) {
            dialog.showEffect = dialog.runtime.scope.launch {
                dialog.expandOnMeasured()
            }
        } else if (expanded == null) {
            dialog.showEffect?.cancel()
            dialog.showEffect = null
        }
        dialog.applyMotion()
    }
}
