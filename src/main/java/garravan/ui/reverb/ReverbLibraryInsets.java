/*
 * Immutable value holding left, right and bottom insets as ints, with no top inset, compared field
 * by field.
 */
package garravan.ui.reverb;

public final class ReverbLibraryInsets {

    public final int left;
    public final int right;
    public final int bottom;

    public ReverbLibraryInsets(int left, int right, int bottom) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReverbLibraryInsets)) return false;
        ReverbLibraryInsets that = (ReverbLibraryInsets) other;
        if (this.left != that.left) return false;
        if (this.right != that.right) return false;
        if (this.bottom != that.bottom) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the three values as 31 * (31 * left + right) + bottom; insets (1, 2, 3) give 31
        // * 33 + 3 = 1026.
        int result = Integer.hashCode(left);
        result = 31 * result + Integer.hashCode(right);
        return 31 * result + Integer.hashCode(bottom);
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("ReverbLibraryInsets(")
                .append("left=").append(left)
                .append(", right=").append(right)
                .append(", bottom=").append(bottom)
                .append(")")
                .toString();
    }

}
