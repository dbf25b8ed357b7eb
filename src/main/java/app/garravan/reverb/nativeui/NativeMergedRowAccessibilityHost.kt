/*
 * Describes a row view's merged accessibility; implementers must supply only
 * mergedRowAccessibility, since every other member has a default.
 */
package app.garravan.reverb.nativeui

import garravan.ui.geometry.Rect

interface NativeMergedRowAccessibilityHost {
    val accessibilityBoundsInView: Rect?
        get() = null

    val mergedRowAccessibility: ReverbMergedRowAccessibility

    val mergesAccessibilityDescendants: Boolean
        get() = true

    val hasAccessibilitySemanticNode: Boolean
        get() = true
}
