/*
 * Immutable integer rectangle compared, hashed and printed by its four edges.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

/** Rectangle given by its left, top, right and bottom edges. */
public final class NativeMenuBounds {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    /**
     * Edges are stored as given; nothing checks that right is at least left or bottom at least
     * top, so an inverted rectangle is kept as is.
     */
    public NativeMenuBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final boolean equals(Object o) {
        // Equality is edge-wise: (0, 0, 10, 10) and (10, 10, 0, 0) describe the same area but are
        // unequal.
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeMenuBounds)) {
            return false;
        }
        NativeMenuBounds bounds = (NativeMenuBounds) o;
        if (left != bounds.left) {
            return false;
        }
        if (top != bounds.top) {
            return false;
        }
        if (right != bounds.right) {
            return false;
        }
        return bottom == bounds.bottom;
    }

    @Override
    public final int hashCode() {
        // Folds the four edges in order with multiplier 31, covering exactly the fields equals
        // compares.
        int result = Integer.hashCode(left) * 31;
        result = FileProvider$$ExternalSyntheticOutline0.m(top, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(right, result, 31);
        return Integer.hashCode(bottom) + result;
    }

    @Override
    public final String toString() {
        return FileProvider$$ExternalSyntheticOutline0.m("NativeMenuBounds(left=", left, ", top=", top, ", right=")
                .append(right).append(", bottom=").append(bottom).append(")").toString();
    }
}
