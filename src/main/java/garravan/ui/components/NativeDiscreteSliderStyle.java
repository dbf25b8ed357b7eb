/*
 * Holds the discrete slider's fixed geometry and its label typography role, which is the only
 * value actually stored per instance. The geometry numbers exist only as literals inside hashCode
 * and toString, so every instance has the same geometry, and equality depends on labelRole alone.
 * Default is a shared instance built by the no-argument constructor.
 */
package garravan.ui.components;

import androidx.annotation.NonNull;

import garravan.ui.text.NativeTypographyRole;

/**
 * Geometry and label role for the discrete slider. The geometry values are fixed; only the label role is
 * stored.
 */
public final class NativeDiscreteSliderStyle {
    /**
     * Always BODY_SMALL, because the only constructor assigns it and takes no parameters.
     */
    @NonNull public final NativeTypographyRole labelRole;

    public NativeDiscreteSliderStyle() {
        labelRole = NativeTypographyRole.BODY_SMALL;
    }

    /**
     * Compares only labelRole, since the geometry values cannot differ between instances.
     */
    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeDiscreteSliderStyle)) return false;
        return labelRole == ((NativeDiscreteSliderStyle) other).labelRole;
    }

    @Override public final int hashCode() {
        // Folds the fixed geometry values into the hash in the same order that toString lists
        // them, then adds labelRole. The constants are identical for every instance, so equal
        // objects still get equal hashes.
        int h = Float.hashCode(4.0F);
        h = 31 * h + Float.hashCode(2.0F);
        h = 31 * h + Float.hashCode(44.0F);
        h = 31 * h + Float.hashCode(16.0F);
        h = 31 * h + Float.hashCode(10.0F);
        h = 31 * h + Float.hashCode(2.0F);
        h = 31 * h + Float.hashCode(6.0F);
        h = 31 * h + Float.hashCode(2.0F);
        h = 31 * h + Float.hashCode(0.18F);
        h = 31 * h + Float.hashCode(0.38F);
        h = 31 * h + Float.hashCode(0.12F);
        h = 31 * h + Float.hashCode(16.0F);
        h = 31 * h + Float.hashCode(12.0F);
        return 31 * h + labelRole.hashCode();
    }

    @Override public final String toString() {
        return "NativeDiscreteSliderStyle(thumbWidthDp=4.0, grabbedThumbWidthDp=2.0, thumbHeightDp=44.0, trackHeightDp=16.0, horizontalSemanticsPaddingDp=10.0, insideCornerDp=2.0, thumbGapDp=6.0, tickRadiusDp=2.0, inactiveTrackShade=0.18, disabledThumbAlpha=0.38, disabledTrackAlpha=0.12, labelRowHorizontalInsetDp=16.0, labelRowVerticalInsetDp=12.0, labelRole="
                + labelRole + ")";
    }

    /**
     * Shared instance, equal to any other instance because all of them carry BODY_SMALL.
     */
    public static final NativeDiscreteSliderStyle Default = new NativeDiscreteSliderStyle();
}
