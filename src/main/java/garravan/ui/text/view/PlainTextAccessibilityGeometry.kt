/*
 * Value describing where a plain-text paragraph sits for accessibility: its position in root
 * coordinates, its visible bounds in root, and a function mapping root to screen. Equality and
 * hashing cover all three in the same order.
 */
package garravan.ui.text.view

import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect

data class PlainTextAccessibilityGeometry(
    /** A packed Offset. */
    @JvmField val paragraphPositionInRoot: Long,
    @JvmField val visibleBoundsInRoot: Rect,
    @JvmField val rootToScreen: (Offset) -> Offset,
) {
    // Formats the position through Offset.toString_impl instead of printing the raw long.
    override fun toString(): String =
        "PlainTextAccessibilityGeometry(paragraphPositionInRoot=${Offset.toString_impl(paragraphPositionInRoot)}, " +
            "visibleBoundsInRoot=$visibleBoundsInRoot, rootToScreen=$rootToScreen)"
}
