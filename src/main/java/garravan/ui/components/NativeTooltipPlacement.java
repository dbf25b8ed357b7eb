/*
 * Immutable x and y position for a tooltip, compared by value.
 */
package garravan.ui.components;

public final class NativeTooltipPlacement {
    public final int x;
    public final int y;

    public NativeTooltipPlacement(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeTooltipPlacement)) return false;
        final NativeTooltipPlacement placement = (NativeTooltipPlacement) other;
        return x == placement.x && y == placement.y;
    }

    @Override
    public final int hashCode() {
        // The hash combines both coordinates in order, so (1, 2) gives 31 * 1 + 2 = 33 while (2,
        // 1) gives 63.
        return 31 * Integer.hashCode(x) + Integer.hashCode(y);
    }

    @Override
    public final String toString() {
        return "NativeTooltipPlacement(x=" + x + ", y=" + y + ")";
    }
}
