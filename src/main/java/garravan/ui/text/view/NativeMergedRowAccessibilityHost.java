/*
 * Contract for hosts of a merged accessibility row: by default they have no bounds, have a
 * semantic node and merge their descendants, and implementers must supply the
 * MergedRowAccessibility.
 */
package garravan.ui.text.view;

import garravan.ui.geometry.Rect;

public interface NativeMergedRowAccessibilityHost {
    default Rect getAccessibilityBoundsInView() {
        return null;
    }

    default boolean getHasAccessibilitySemanticNode() {
        return true;
    }

    default boolean getMergesAccessibilityDescendants() {
        return true;
    }

    MergedRowAccessibility getMergedRowAccessibility();
}
