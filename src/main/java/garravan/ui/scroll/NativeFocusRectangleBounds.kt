/*
 * Packs its five constructor values into a function object whose every invocation passes them
 * unchanged to Matrix's focus-rectangle bounds helper and returns that nullable rectangle.
 */
package garravan.ui.scroll

import android.view.View
import android.view.ViewGroup
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Matrix

class NativeFocusRectangleBounds(
    val isCurrentGeneration: () -> Boolean,
    val host: ViewGroup,
    val focused: View,
    val child: View,
    val bounds: () -> Rect,
) : () -> Rect? {
    override fun invoke(): Rect? {
        return Matrix.`nativeFocusRectangleBounds$currentBounds`(
            isCurrentGeneration,
            host,
            focused,
            child,
            bounds,
        )
    }
}
