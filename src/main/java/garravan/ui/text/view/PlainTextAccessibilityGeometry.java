/*
 * Value describing where a plain-text paragraph sits for accessibility: its position in root
 * coordinates, its visible bounds in root, and a function mapping root to screen. Equality and
 * hashing cover all three in the same order.
 */
package garravan.ui.text.view;

import kotlin.jvm.functions.Function1;

import garravan.ui.geometry.Offset;
import garravan.ui.geometry.Rect;

public final class PlainTextAccessibilityGeometry {
    public final long paragraphPositionInRoot;
    public final Rect visibleBoundsInRoot;
    public final Function1 rootToScreen;

    public PlainTextAccessibilityGeometry(long paragraphPositionInRoot, Rect visibleBoundsInRoot, Function1 rootToScreen) {
        super();
        this.paragraphPositionInRoot = paragraphPositionInRoot;
        this.visibleBoundsInRoot = visibleBoundsInRoot;
        this.rootToScreen = rootToScreen;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof PlainTextAccessibilityGeometry)) {
            return false;
        }

        // The position is a packed Offset held in a long, so it is compared through
        // Offset.equals_impl0.
        if(!Offset.equals_impl0(this.paragraphPositionInRoot, ((PlainTextAccessibilityGeometry)other).paragraphPositionInRoot)) {
            return false;
        }

        if(!this.visibleBoundsInRoot.equals(((PlainTextAccessibilityGeometry)other).visibleBoundsInRoot)) {
            return false;
        }

        // The mapping function is compared with its own equals; unless its class overrides equals,
        // only the same function object matches.
        if(!this.rootToScreen.equals(((PlainTextAccessibilityGeometry)other).rootToScreen)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return (Long.hashCode(this.paragraphPositionInRoot) * 0x1F + this.visibleBoundsInRoot.hashCode()) * 0x1F + this.rootToScreen.hashCode();
    }

    @Override
    public String toString() {
        // Formats the position through Offset.toString_impl instead of printing the raw long.
        return "PlainTextAccessibilityGeometry(paragraphPositionInRoot=" + Offset.toString_impl(this.paragraphPositionInRoot) + ", visibleBoundsInRoot=" + this.visibleBoundsInRoot + ", rootToScreen=" + this.rootToScreen + ')';
    }
}
