/*
 * Produces an accessibility value chosen by kind: for 0, the screen's accessibility node for the
 * viewport passed as group; otherwise AboutContentAccessibilityOwner's exposed initializer applied
 * to the view and to the window root passed as group.
 */
package app.garravan.reverb

import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.nativeui.AboutContentAccessibilityOwner
import app.garravan.reverb.nativeui.AboutWindowRoot
import garravan.ui.scroll.NativeVerticalViewport

class NativeOnboardingScreenViewLambda29(
    val view: View,
    val group: ViewGroup,
    val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            (0 or (0 shl 1) or (0 shl 2) or (0 shl 3)).toByte() -> (view as NativeOnboardingScreenView).accessibility.node(group as NativeVerticalViewport)
            else -> AboutContentAccessibilityOwner.`_init_$exposed`(view, group as AboutWindowRoot)
        }
}
