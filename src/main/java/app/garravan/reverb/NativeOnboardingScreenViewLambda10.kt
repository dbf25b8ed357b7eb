/*
 * Dispatches on kind: 0 yields true only when the screen's viewport exists and is attached to a
 * window, so a null viewport gives false; any other kind returns the accessibility object's view.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.NativeLibraryRecyclerAccessibility

class NativeOnboardingScreenViewLambda10(
    val target: AutoCloseable,
    val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            (0 or (0 shl 1) or (0 shl 2) or (0 shl 3)).toByte() -> (target as NativeOnboardingScreenView).viewport?.isAttachedToWindow == true
            else -> (target as NativeLibraryRecyclerAccessibility).view
        }
}
