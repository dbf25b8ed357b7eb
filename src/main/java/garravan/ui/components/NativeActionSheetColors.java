/*
 * Immutable holder for the nine values an action sheet is drawn with: eight int colours and one
 * edge width in dp. The constructor fills every field once and nothing changes them afterwards.
 * Two instances are equal exactly when all nine values match, so a palette can be compared or used
 * as a map key.
 */
package garravan.ui.components;

/**
 * Colours for the native action sheet.
 */
public final class NativeActionSheetColors {
    /**
     * Ints, so equality on the colour fields compares raw values only; any alpha or channel layout
     * is not checked here.
     */
    public final int surfaceContainerLow;
    public final int onSurface;
    public final int onSurfaceVariant;
    public final int scrim;
    public final int inverseSurface;
    public final int inverseOnSurface;
    public final int title;
    public final int edgeColor;
    /**
     * The only float field; it is compared and hashed with the Float helpers rather than ==.
     */
    public final float edgeWidthDp;

    /**
     * Arguments are stored in declaration order with no validation, so any int and any float,
     * including NaN or a negative width, is accepted.
     */
    public NativeActionSheetColors(int surfaceContainerLow, int onSurface, int onSurfaceVariant,
                             int scrim, int inverseSurface, int inverseOnSurface,
                             int title, int edgeColor, float edgeWidthDp) {
        this.surfaceContainerLow = surfaceContainerLow;
        this.onSurface = onSurface;
        this.onSurfaceVariant = onSurfaceVariant;
        this.scrim = scrim;
        this.inverseSurface = inverseSurface;
        this.inverseOnSurface = inverseOnSurface;
        this.title = title;
        this.edgeColor = edgeColor;
        this.edgeWidthDp = edgeWidthDp;
    }

    /**
     * Checks the fields in declaration order and stops at the first mismatch; a null or a
     * different type returns false through the instanceof test.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeActionSheetColors)) return false;
        NativeActionSheetColors colors = (NativeActionSheetColors) o;
        if (this.surfaceContainerLow != colors.surfaceContainerLow) return false;
        if (this.onSurface != colors.onSurface) return false;
        if (this.onSurfaceVariant != colors.onSurfaceVariant) return false;
        if (this.scrim != colors.scrim) return false;
        if (this.inverseSurface != colors.inverseSurface) return false;
        if (this.inverseOnSurface != colors.inverseOnSurface) return false;
        if (this.title != colors.title) return false;
        if (this.edgeColor != colors.edgeColor) return false;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which keeps
        // equals consistent with Float.hashCode below.
        return Float.compare(this.edgeWidthDp, colors.edgeWidthDp) == 0;
    }

    /**
     * Folds each field into the running result as result * 31 + hash, starting from
     * surfaceContainerLow, so equal objects always hash alike; int overflow just wraps.
     */
    @Override public int hashCode() {
        int result = Integer.hashCode(this.surfaceContainerLow);
        result = 31 * result + Integer.hashCode(this.onSurface);
        result = 31 * result + Integer.hashCode(this.onSurfaceVariant);
        result = 31 * result + Integer.hashCode(this.scrim);
        result = 31 * result + Integer.hashCode(this.inverseSurface);
        result = 31 * result + Integer.hashCode(this.inverseOnSurface);
        result = 31 * result + Integer.hashCode(this.title);
        result = 31 * result + Integer.hashCode(this.edgeColor);
        result = 31 * result + Float.hashCode(this.edgeWidthDp);
        return result;
    }

    /**
     * Colours print as signed decimal ints, so a colour with the high bit set shows as a negative
     * number.
     */
    @Override public String toString() {
        return "NativeActionSheetColors(" +
                "surfaceContainerLow=" + this.surfaceContainerLow + ", " +
                "onSurface=" + this.onSurface + ", " +
                "onSurfaceVariant=" + this.onSurfaceVariant + ", " +
                "scrim=" + this.scrim + ", " +
                "inverseSurface=" + this.inverseSurface + ", " +
                "inverseOnSurface=" + this.inverseOnSurface + ", " +
                "title=" + this.title + ", " +
                "edgeColor=" + this.edgeColor + ", " +
                "edgeWidthDp=" + this.edgeWidthDp +
                ")";
    }
}
