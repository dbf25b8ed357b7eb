/*
 * Holds the floating error surface's fixed geometry as a value type with no fields, so every
 * instance equals every other, hashes the same and prints the same constants.
 */
package garravan.ui.components;

/**
 * Sizing for the floating error surface.
 *
 * The geometry is fixed: radius 18dp, elevation 8dp, start padding 16dp, end padding 8dp and
 * vertical padding 8dp.
 */
public final class NativeFloatingErrorStyle {

    /** All instances share the same constant geometry. */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        return other instanceof NativeFloatingErrorStyle;
    }

    @Override
    public final int hashCode() {
        // Combines radius, elevation, start, end and vertical padding in that order; a changed
        // constant must change here, in toString and in the class doc together.
        int result = Float.hashCode(18.0F);
        result = 31 * result + Float.hashCode(8.0F);
        result = 31 * result + Float.hashCode(16.0F);
        result = 31 * result + Float.hashCode(8.0F);
        result = 31 * result + Float.hashCode(8.0F);
        return result;
    }

    @Override
    public final String toString() {
        return "NativeFloatingErrorStyle(radiusDp=18.0, elevationDp=8.0, startPaddingDp=16.0, endPaddingDp=8.0, verticalPaddingDp=8.0)";
    }
}
