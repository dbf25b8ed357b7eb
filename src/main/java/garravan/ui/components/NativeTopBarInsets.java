/*
 * Immutable left, top and right insets for a top bar, with no bottom value; equality compares all
 * three.
 */
package garravan.ui.components;

public final class NativeTopBarInsets {
    public final int left;
    public final int top;
    public final int right;

    public NativeTopBarInsets(final int left, final int top, final int right) {
        this.left = left;
        this.top = top;
        this.right = right;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeTopBarInsets)) return false;
        final NativeTopBarInsets insets = (NativeTopBarInsets) other;
        return left == insets.left && top == insets.top && right == insets.right;
    }

    @Override
    public final int hashCode() {
        // The hash folds left, top and right with factor 31, so (1, 2, 3) gives (31 + 2) * 31 + 3
        // = 1026.
        int result = 31 * Integer.hashCode(left) + Integer.hashCode(top);
        result = 31 * result + Integer.hashCode(right);
        return result;
    }

    @Override
    public final String toString() {
        return "NativeTopBarInsets(left=" + left + ", top=" + top + ", right=" + right + ")";
    }
}
