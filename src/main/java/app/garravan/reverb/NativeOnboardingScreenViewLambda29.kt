package app.garravan.reverb

import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.nativeui.AboutContentAccessibilityOwner
import app.garravan.reverb.nativeui.AboutWindowRoot
import app.garravan.reverb.nativeui.NativeVerticalViewport

class NativeOnboardingScreenViewLambda29(
    val view: View,
    val group: ViewGroup,
    val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            (0 or (0 shl 1) or (0 shl 2) or (0 shl 3)).toByte() -> (view as NativeOnboardingScreenView).accessibility.node(group as NativeVerticalViewport)
            else -> AboutContentAccessibilityOwner.exposed(view, group as AboutWindowRoot)
        }
}
