/*
 * Fixed dimensions and alpha levels for an alert card and its divider. Every field has a constant
 * initializer and there is no other constructor, so all instances hold identical values and
 * compare equal.
 */
package garravan.ui.components;

/**
 * Stateless alert card and divider recipe.
 */
public final class NativeAlertCardStyle {
    /**
     * Corner radius in dp; the divider thickness below is also in dp.
     */
    public final float radiusDp = 18.0f;
    public final float dividerDp = 1.0f;
    /**
     * The three alpha values are fractions between 0 and 1, not 0 to 255 levels.
     */
    public final float alertOutlineAlpha = 0.45f;
    public final float alertFillAlpha = 0.42f;
    public final float dividerAlpha = 0.55f;

    /**
     * Because every instance carries the same constants, this returns true for any two instances.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeAlertCardStyle)) return false;
        NativeAlertCardStyle style = (NativeAlertCardStyle) o;
        if (Float.compare(this.radiusDp, style.radiusDp) != 0) return false;
        if (Float.compare(this.dividerDp, style.dividerDp) != 0) return false;
        if (Float.compare(this.alertOutlineAlpha, style.alertOutlineAlpha) != 0) return false;
        if (Float.compare(this.alertFillAlpha, style.alertFillAlpha) != 0) return false;
        return Float.compare(this.dividerAlpha, style.dividerAlpha) == 0;
    }

    /**
     * The same 31-multiplier scheme as the other value classes here, so every instance gets one
     * identical hash.
     */
    @Override public int hashCode() {
        int result = Float.hashCode(this.radiusDp);
        result = 31 * result + Float.hashCode(this.dividerDp);
        result = 31 * result + Float.hashCode(this.alertOutlineAlpha);
        result = 31 * result + Float.hashCode(this.alertFillAlpha);
        result = 31 * result + Float.hashCode(this.dividerAlpha);
        return result;
    }

    @Override public String toString() {
        return "NativeAlertCardStyle(" +
                "radiusDp=" + this.radiusDp + ", " +
                "dividerDp=" + this.dividerDp + ", " +
                "alertOutlineAlpha=" + this.alertOutlineAlpha + ", " +
                "alertFillAlpha=" + this.alertFillAlpha + ", " +
                "dividerAlpha=" + this.dividerAlpha +
                ")";
    }
}
