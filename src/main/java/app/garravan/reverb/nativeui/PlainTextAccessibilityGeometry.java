/*
 * Holds what is needed to place a text paragraph for accessibility: its position in the root as a
 * packed offset, its visible bounds in root coordinates, and the mapping from root to screen.
 * Instances compare by value over all three fields.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.geometry.Offset;
import garravan.ui.geometry.Rect;

public final class PlainTextAccessibilityGeometry {
    /**
     * Packed offset value, so it is compared and printed through the Offset helpers rather than as
     * a plain number.
     */
    public final long paragraphPositionInRoot;
    public final Rect visibleBoundsInRoot;
    public final NativePlainTextViewGeometry$capture$1 rootToScreen;

    public PlainTextAccessibilityGeometry(
        long paragraphPositionInRoot,
        Rect visibleBoundsInRoot,
        NativePlainTextViewGeometry$capture$1 rootToScreen
    ) {
        this.paragraphPositionInRoot = paragraphPositionInRoot;
        this.visibleBoundsInRoot = visibleBoundsInRoot;
        this.rootToScreen = rootToScreen;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlainTextAccessibilityGeometry)) {
            return false;
        }
        PlainTextAccessibilityGeometry geometry = (PlainTextAccessibilityGeometry) other;
        return Offset.equals_impl0(paragraphPositionInRoot, geometry.paragraphPositionInRoot)
            && visibleBoundsInRoot.equals(geometry.visibleBoundsInRoot)
            && rootToScreen.equals(geometry.rootToScreen);
    }

    @Override
    public final int hashCode() {
        // Combines the three fields in the same order that equals checks them, so equal instances
        // share a hash.
        int result = Long.hashCode(paragraphPositionInRoot);
        result = result * 31 + visibleBoundsInRoot.hashCode();
        return result * 31 + rootToScreen.hashCode();
    }

    @Override
    public final String toString() {
        return "PlainTextAccessibilityGeometry(paragraphPositionInRoot=" + Offset.toString_impl(paragraphPositionInRoot)
            + ", visibleBoundsInRoot=" + visibleBoundsInRoot
            + ", rootToScreen=" + rootToScreen + ")";
    }
}
