/*
 * Outline for the root view of a native window (sheet, dialog, tooltip): the view's bounds at
 * alpha 0, so the root's elevation orders it without casting a rectangular shadow of its own; the
 * painted surfaces inside draw their own shadows.
 */
package garravan.ui.components

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

object NativeWindowShadowOutline : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRect(0, 0, view.width, view.height)
        outline.alpha = 0f
    }
}
