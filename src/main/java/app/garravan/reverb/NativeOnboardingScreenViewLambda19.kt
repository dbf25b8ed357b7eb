/*
 * Handles two actions by kind: for 0 the argument is a child view whose full bounds the screen
 * brings into view; otherwise it is a Float delta scrolled asynchronously on the owner's coroutine
 * scope, and the result tells whether that scroll was started.
 */
package app.garravan.reverb

import android.view.View
import app.garravan.reverb.nativeui.NativeLibraryScrollOwner
import app.garravan.reverb.nativeui.nativeBringIntoViewLocalRect
import kotlinx.coroutines.launch
import garravan.ui.geometry.Rect

class NativeOnboardingScreenViewLambda19(
    val target: AutoCloseable,
    val kind: Byte,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? =
        when (kind) {
            (0 or (0 shl 1) or (0 shl 2) or (0 shl 3)).toByte() -> {
                // A child of 120 by 40 pixels gives Rect(0, 0, 120, 40) in its own coordinates.
                val child = value as View
                (target as NativeOnboardingScreenView).nativeBringIntoViewLocalRect(child, Rect(0f, 0f, child.width.toFloat(), child.height.toFloat()))
            }
            else -> {
                val owner = target as NativeLibraryScrollOwner
                val delta = value as Float
                val scope = owner.scope
                // The scroll runs on the owner's scope; it is accepted only while the owner is open.
                if (scope != null && !owner.closed) {
                    scope.launch {
                        owner.scrollBy(delta)
                    }
                    // True only means the scroll was launched, not that it has finished, since
                    // scrollBy runs later on the scope.
                    true
                } else {
                    false
                }
            }
        }
}
