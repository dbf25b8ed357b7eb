package app.garravan.reverb.nativeui;

import garravan.ui.geometry.Rect;

/**
 * Views implementing this are bound as merged rows. By default they merge their descendants and
 * expose one semantic node.
 */
public interface NativeMergedRowAccessibilityHost {
    default Rect getAccessibilityBoundsInView() {
        return null;
    }

    /**
     * The accessibility object that owns this row's binding.
     */
    ReverbMergedRowAccessibility getMergedRowAccessibility();

    default boolean getMergesAccessibilityDescendants() {
        return true;
    }

    default boolean getHasAccessibilitySemanticNode() {
        return true;
    }
}
