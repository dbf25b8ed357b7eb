/*
 * Constant geometry, scrim opacity and animation timings for anchored dropdowns. The float fields
 * and the three long durations are fixed by initializers, so every instance compares equal and
 * shares one hash.
 */
package garravan.ui.components;

/**
 * Shared geometry and motion recipe for anchored dropdowns.
 * All sizes are dp.
 */
public final class NativeAnchoredDropdownStyle {
    /**
     * Both sizes are in dp: the corner radius and the gap kept from the screen edge.
     */
    public final float cornerRadiusDp = 16.0f;
    public final float screenMarginDp = 8.0f;
    /**
     * A 0-to-1 opacity for the scrim behind the open dropdown.
     */
    public final float scrimOpacity = 0.55f;
    /**
     * The three durations are milliseconds; expand is the longest at 300 and settle the shortest
     * at 210.
     */
    public final long expandMillis = 300L;
    public final long settleMillis = 210L;
    public final long collapseMillis = 240L;

    /**
     * Floats go through Float.compare and the long durations through plain ==, so a mismatch in
     * any single field returns false.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeAnchoredDropdownStyle)) return false;
        NativeAnchoredDropdownStyle style = (NativeAnchoredDropdownStyle) o;
        if (Float.compare(this.cornerRadiusDp, style.cornerRadiusDp) != 0) return false;
        if (Float.compare(this.screenMarginDp, style.screenMarginDp) != 0) return false;
        if (Float.compare(this.scrimOpacity, style.scrimOpacity) != 0) return false;
        if (this.expandMillis != style.expandMillis) return false;
        if (this.settleMillis != style.settleMillis) return false;
        return this.collapseMillis == style.collapseMillis;
    }

    /**
     * Long.hashCode mixes the high and low halves of each duration before it is combined with the
     * running result.
     */
    @Override public int hashCode() {
        int result = Float.hashCode(this.cornerRadiusDp);
        result = 31 * result + Float.hashCode(this.screenMarginDp);
        result = 31 * result + Float.hashCode(this.scrimOpacity);
        result = 31 * result + Long.hashCode(this.expandMillis);
        result = 31 * result + Long.hashCode(this.settleMillis);
        result = 31 * result + Long.hashCode(this.collapseMillis);
        return result;
    }

    @Override public String toString() {
        return "NativeAnchoredDropdownStyle(" +
                "cornerRadiusDp=" + this.cornerRadiusDp + ", " +
                "screenMarginDp=" + this.screenMarginDp + ", " +
                "scrimOpacity=" + this.scrimOpacity + ", " +
                "expandMillis=" + this.expandMillis + ", " +
                "settleMillis=" + this.settleMillis + ", " +
                "collapseMillis=" + this.collapseMillis +
                ")";
    }
}
