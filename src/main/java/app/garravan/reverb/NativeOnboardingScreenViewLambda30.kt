/*
 * Returns a value chosen by kind: for 0, the viewport's semantic children whose captured
 * accessibility node is marked present; otherwise target is treated as a function and applied to
 * the description view, giving its source accessibility node.
 */
package app.garravan.reverb

import android.view.View
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.scroll.NativeVerticalViewport
import app.garravan.reverb.nativeui.ReverbTopBarDescriptionView

class NativeOnboardingScreenViewLambda30(
    val target: Any?,
    val view: View,
    val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            (0 or (0 shl 1) or (0 shl 2) or (0 shl 3)).toByte() -> {
                val screen = target as NativeOnboardingScreenView
                val viewport = view as NativeVerticalViewport
                val accessibility = screen.accessibility
                // Captured once before filtering so every child is checked against the same
                // result; a child missing from it is dropped.
                val captured = accessibility.capture()
                // Only children whose captured accessibility node is present are exposed.
                accessibility.semanticChildren(viewport).filter { child -> captured[child]?.present == true }
            }
            else -> (target as (ReverbTopBarDescriptionView) -> NativeSourceAccessibilityNode)(view as ReverbTopBarDescriptionView)
        }
}
