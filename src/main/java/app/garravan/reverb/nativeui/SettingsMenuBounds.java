/*
 * Immutable rectangle of four int edges for a menu. It compares field by field, hashes with a
 * 31-based fold and prints each edge by name.
 */
package app.garravan.reverb.nativeui;

public final class SettingsMenuBounds {
    public final int left;

    public final int top;

    public final int right;

    public final int bottom;

    public SettingsMenuBounds(int left, int top, int right, int bottom) {

        this.left = left;

        this.top = top;

        this.right = right;

        this.bottom = bottom;
    }

    @Override()
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof SettingsMenuBounds))
            return false;

        SettingsMenuBounds settingsMenuBounds = (SettingsMenuBounds) other;

        if (left != settingsMenuBounds.left)
            return false;

        if (top != settingsMenuBounds.top)
            return false;

        if (right != settingsMenuBounds.right)
            return false;

        if (bottom != settingsMenuBounds.bottom)
            return false;

        return true;
    }

    @Override()
    public int hashCode() {
        // Folds the edges in the order left, top, right, bottom. For example, edges 0, 0, 10, 20
        // give ((0*31+0)*31+10)*31+20 = 330.
        int result = Integer.hashCode(left);

        result = result * 31 + Integer.hashCode(top);

        result = result * 31 + Integer.hashCode(right);

        result = result * 31 + Integer.hashCode(bottom);

        return result;
    }

    @Override()
    public String toString() {
        // Prints as SettingsMenuBounds(left=0, top=0, right=10, bottom=20) for those same edges.
        return "SettingsMenuBounds(left=" + left + ", " + "top=" + top + ", " + "right=" + right + ", " + "bottom=" + bottom + ")";
    }
}
