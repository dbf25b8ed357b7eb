/*
 * Packs its five constructor values into a function object whose every invocation returns the
 * focus-rectangle bounds while the focus they were taken for still stands, else null.
 */
package garravan.ui.scroll

import android.view.View
import android.view.ViewGroup
import garravan.ui.geometry.Rect

class NativeFocusRectangleBounds(
    val isCurrentGeneration: () -> Boolean,
    val host: ViewGroup,
    val focused: View,
    val child: View,
    val bounds: () -> Rect,
) : () -> Rect? {
    override fun invoke(): Rect? {
        // The bounds read as null once the focus generation moved on or another view took focus.
        return if (isCurrentGeneration() && host.findFocus() === focused) bounds() else null
    }
}
