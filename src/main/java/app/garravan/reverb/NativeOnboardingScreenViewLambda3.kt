/*
 * For kind 0 returns the screen's inputScope, throwing IllegalStateException if it is null;
 * otherwise calls the brand action's click and reports whether click was present and returned
 * non-null.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.ReverbTopBarBrandAction
import android.view.ViewGroup

class NativeOnboardingScreenViewLambda3(
    val group: ViewGroup,
    val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            (0 or (0 shl 1) or (0 shl 2) or (0 shl 3)).toByte() -> checkNotNull((group as NativeOnboardingScreenView).inputScope)
            else -> (group as ReverbTopBarBrandAction).click?.invoke() != null
        }
}
