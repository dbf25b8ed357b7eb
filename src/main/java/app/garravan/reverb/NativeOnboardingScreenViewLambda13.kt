/*
 * Returns a list chosen by kind: for 0, the attached page indices of the screen's viewport; for
 * any other kind, the source children computed from the recycler accessibility object's view,
 * sourceNode and admitChildren.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.NativeLibraryRecyclerAccessibility
import app.garravan.reverb.nativeui.sourceChildren

class NativeOnboardingScreenViewLambda13(
    val target: AutoCloseable,
    val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            (0 or (0 shl 1) or (0 shl 2) or (0 shl 3)).toByte() -> {
                // With a mask of 0b101, bits 0 and 2 are set, so the result is [0, 2]; bits at
                // position 3 or higher are never checked.
                val attachedPageMask = (target as NativeOnboardingScreenView).viewport.attachedPageMask
                // Indices of the three pages whose bit is set in the attached mask.
                (0 until 3).filter { ((1 shl it) and attachedPageMask) != 0 }
            }
            else -> {
                val accessibility = target as NativeLibraryRecyclerAccessibility
                sourceChildren(accessibility.view, accessibility.sourceNode, accessibility.admitChildren)
            }
        }
}
