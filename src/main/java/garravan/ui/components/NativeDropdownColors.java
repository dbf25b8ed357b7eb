/*
 * Immutable value holding five color ints for the dropdown, with equality, hash and string form
 * covering all of them.
 */
package garravan.ui.components;

/** Color set used by the native dropdown. */
public final class NativeDropdownColors {
    public final int collapsed;
    public final int expanded;
    public final int muted;
    public final int ink;
    public final int divider;

    public NativeDropdownColors(int collapsed, int expanded, int muted, int ink, int divider) {
        this.collapsed = collapsed;
        this.expanded = expanded;
        this.muted = muted;
        this.ink = ink;
        this.divider = divider;
    }

    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeDropdownColors)) return false;
        NativeDropdownColors o = (NativeDropdownColors) other;
        // Two color sets are equal only when all five ints match.
        return collapsed == o.collapsed && expanded == o.expanded && muted == o.muted
                && ink == o.ink && divider == o.divider;
    }

    @Override public final int hashCode() {
        // Integer.hashCode returns the value itself, so this is the usual 31-multiplier fold over
        // the five fields in declaration order.
        int h = Integer.hashCode(collapsed);
        h = 31 * h + expanded;
        h = 31 * h + muted;
        h = 31 * h + ink;
        return 31 * h + divider;
    }

    @Override public final String toString() {
        return "NativeDropdownColors(collapsed=" + collapsed + ", expanded=" + expanded
                + ", muted=" + muted + ", ink=" + ink + ", divider=" + divider + ")";
    }
}
