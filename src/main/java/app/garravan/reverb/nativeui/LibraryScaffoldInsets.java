/*
 * Immutable left, right and bottom insets for the library scaffold, with no top; equality and
 * hashing cover all three.
 */
package app.garravan.reverb.nativeui;

public final class LibraryScaffoldInsets {
    public final int left;
    public final int right;
    public final int bottom;

    public LibraryScaffoldInsets(int left, int right, int bottom) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }

    @Override public final boolean equals(Object other) {
        return this == other || other instanceof LibraryScaffoldInsets that
                && left == that.left && right == that.right && bottom == that.bottom;
    }

    /**
     * For insets (1, 2, 3) this gives 31 * (31 * 1 + 2) + 3 = 1026.
     */
    @Override public final int hashCode() {
        return 31 * (31 * Integer.hashCode(left) + right) + bottom;
    }

    @Override public final String toString() {
        return "LibraryScaffoldInsets(left=" + left + ", right=" + right + ", bottom=" + bottom + ")";
    }
}
