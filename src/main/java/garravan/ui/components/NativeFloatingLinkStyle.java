/*
 * Holds a floating link action's fixed metrics as a field-free value type, so all instances are
 * equal, share one hash and print the same seven constants.
 */
package garravan.ui.components;

/**
 * Shared metrics for a compact floating link action.
 *
 * The geometry is fixed: radius 20dp, elevation 6dp, horizontal padding 18dp, vertical padding
 * 15dp, glyph size 24dp, text gap 14dp and minimum height 48dp.
 */
public final class NativeFloatingLinkStyle {

    /** All instances share the same constant geometry. */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        return other instanceof NativeFloatingLinkStyle;
    }

    @Override
    public final int hashCode() {
        // Folds radius, elevation, horizontal and vertical padding, glyph size, text gap and
        // minimum height in that order; this must track toString and the class doc.
        int result = Float.hashCode(20.0F);
        result = 31 * result + Float.hashCode(6.0F);
        result = 31 * result + Float.hashCode(18.0F);
        result = 31 * result + Float.hashCode(15.0F);
        result = 31 * result + Float.hashCode(24.0F);
        result = 31 * result + Float.hashCode(14.0F);
        result = 31 * result + Float.hashCode(48.0F);
        return result;
    }

    @Override
    public final String toString() {
        return "NativeFloatingLinkStyle(radiusDp=20.0, elevationDp=6.0, horizontalPaddingDp=18.0, verticalPaddingDp=15.0, glyphSizeDp=24.0, textGapDp=14.0, minimumHeightDp=48.0)";
    }
}
