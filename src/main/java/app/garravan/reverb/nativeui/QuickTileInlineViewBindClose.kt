package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeQuickTileInlineOwner

internal class QuickTileInlineViewBindClose(
    private val inlineOwner: NativeQuickTileInlineOwner,
) : Function0<Unit> {
    override fun invoke() {
        // Only an editor that is still showing this idle target gets closed.
        val target = inlineOwner.target
        // Skips a busy target and one the owner has since replaced.
        if (!target.busy && inlineOwner.owner.target == target) {
            inlineOwner.owner.closeEditor()
            // Notifies after closing so observers see the editor gone.
            inlineOwner.changed()
        }
    }
}
