/*
 * The argument's type depends on kind: for 0 it is a page index, and the page's whole bounds are
 * brought into view within its vertical viewport; otherwise it is a Float dispatched to the scroll
 * owner as SIDE_EFFECT.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.NativeLibraryScrollOwner
import garravan.ui.scroll.NativeVerticalScrollSource
import app.garravan.reverb.nativeui.NativeVerticalAccessibilityKt
import garravan.ui.geometry.Rect

class NativeOnboardingScreenViewLambda18(
    val target: AutoCloseable,
    val kind: Byte,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? =
        when (kind) {
            (0 or (0 shl 1) or (0 shl 2) or (0 shl 3)).toByte() -> {
                val screen = target as NativeOnboardingScreenView
                val index = value as Int
                val pages = screen.pages
                // The rectangle starts at the page's own origin, so a 300 by 800 page yields
                // Rect(0, 0, 300, 800).
                NativeVerticalAccessibilityKt.nativeBringIntoViewLocalRect(screen, pages[index].sourceVerticalViewport, Rect(0f, 0f, pages[index].width.toFloat(), pages[index].height.toFloat()))
            }
            else -> (target as NativeLibraryScrollOwner).dispatch(value as Float, NativeVerticalScrollSource.SIDE_EFFECT)
        }
}
