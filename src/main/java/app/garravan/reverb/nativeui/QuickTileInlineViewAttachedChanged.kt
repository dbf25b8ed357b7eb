/*
 * Calls the inline owner's changed() when invoked, but only while it is attached.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeQuickTileInlineOwner

private class QuickTileInlineViewAttachedChanged(
    private val inlineOwner: NativeQuickTileInlineOwner,
) : Function0<Unit> {
    override fun invoke() {
        if (inlineOwner.attached) inlineOwner.changed()
    }
}
