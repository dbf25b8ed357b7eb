/*
 * Lets a parent scroll a descendant's requested rectangle into view.
 */
package garravan.ui.scroll

import android.view.View
import garravan.ui.geometry.Rect

interface NativeBringIntoViewParent {
    suspend fun bringDescendantIntoView(child: View, requested: () -> Rect?)
}
