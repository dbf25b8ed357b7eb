/*
 * Contract for hosts of a merged accessibility row: by default they have no bounds, have a
 * semantic node and merge their descendants, and implementers must supply the
 * MergedRowAccessibility.
 */
package garravan.ui.text.view

import garravan.ui.geometry.Rect

interface NativeMergedRowAccessibilityHost {
    val accessibilityBoundsInView: Rect?
        get() = null

    val hasAccessibilitySemanticNode: Boolean
        get() = true

    val mergesAccessibilityDescendants: Boolean
        get() = true

    val mergedRowAccessibility: MergedRowAccessibility
}
