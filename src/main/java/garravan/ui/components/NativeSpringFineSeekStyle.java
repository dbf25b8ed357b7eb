/*
 * Fixed styling constants for the spring fine-seek control. toString names each value, e.g.
 * returnStrength=3.4 and returnDurationNanos=210000000. Only two values are stored, both derived
 * in the constructor. equals, hashCode and toString read the literal constants rather than fields,
 * so all instances behave as one value. Default is the shared instance.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;
import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

public final class NativeSpringFineSeekStyle {
    /**
     * Since every instance is equal and carries the same derived fields, reusing this one instance
     * loses nothing.
     */
    public static final NativeSpringFineSeekStyle Default = new NativeSpringFineSeekStyle();
    /**
     * Set to cosh(returnStrength) - 1; for 3.4 that is about 14.999 - 1 ≈ 14.0.
     */
    public final float returnDenominator;
    public final float puckTonalAlpha;

    public NativeSpringFineSeekStyle() {
        float abs = Math.abs(0.72f);
        // The check fails only for NaN or infinity, so it always passes for these literals.
        if (!(abs <= Float.MAX_VALUE)) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            throw null;
        }
        float f = 3.4f;
        float abs2 = Math.abs(f);
        if (!(abs2 <= Float.MAX_VALUE)) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            throw null;
        }
        // cosh(3.4) = (e^3.4 + e^-3.4) / 2 ≈ (29.964 + 0.033) / 2 ≈ 14.999.
        this.returnDenominator = (float) Math.cosh((double) f) - 1.0f;
        // (ln 3 × 4.5 + 2) / 100 ≈ (1.0986 × 4.5 + 2) / 100 ≈ 0.0694.
        this.puckTonalAlpha = ((((float) Math.log(3.0)) * 4.5f) + 2.0f) / 100.0f;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeSpringFineSeekStyle)) {
            return false;
        }
        // Each comparison pits a constant against itself, so any two instances of this class are
        // equal.
        return Float.compare(10.0f, 10.0f) == 0 && Float.compare(48.0f, 48.0f) == 0 && Float.compare(64.0f, 64.0f) == 0 && Float.compare(23.0f, 23.0f) == 0 && Float.compare(0.3f, 0.3f) == 0 && Float.compare(0.28f, 0.28f) == 0 && Float.compare(0.018f, 0.018f) == 0 && Float.compare(0.12f, 0.12f) == 0 && Float.compare(0.13f, 0.13f) == 0 && Float.compare(0.06f, 0.06f) == 0 && Float.compare(0.035f, 0.035f) == 0 && Float.compare(0.045f, 0.045f) == 0 && Float.compare(0.72f, 0.72f) == 0 && Float.compare(0.72f, 0.72f) == 0 && Float.compare(1.6f, 1.6f) == 0 && Float.compare(0.13f, 0.13f) == 0 && Float.compare(0.2f, 0.2f) == 0 && Float.compare(1.28f, 1.28f) == 0 && Float.compare(0.055f, 0.055f) == 0 && Float.compare(0.055f, 0.055f) == 0 && Float.compare(2.0f, 2.0f) == 0 && Float.compare(3.4f, 3.4f) == 0 && Float.compare(120.0f, 120.0f) == 0 && Float.compare(132.0f, 132.0f) == 0 && Float.compare(2.0f, 2.0f) == 0 && Float.compare(8.0f, 8.0f) == 0 && Float.compare(96.0f, 96.0f) == 0 && Float.compare(120.0f, 120.0f) == 0 && Float.compare(104.0f, 104.0f) == 0;
    }

    public final int hashCode() {
        // The hash folds the same constants in the order toString lists them, the duration being a
        // long, so every instance hashes to the same number.
        return Float.hashCode(104.0f) + FileProvider$$ExternalSyntheticOutline0.m(120.0f, FileProvider$$ExternalSyntheticOutline0.m(96.0f, FileProvider$$ExternalSyntheticOutline0.m(8.0f, FileProvider$$ExternalSyntheticOutline0.m(2.0f, FileProvider$$ExternalSyntheticOutline0.m(132.0f, FileProvider$$ExternalSyntheticOutline0.m(120.0f, FileProvider$$ExternalSyntheticOutline0.m(3.4f, FileProvider$$ExternalSyntheticOutline0.m(210000000L, FileProvider$$ExternalSyntheticOutline0.m(2.0f, FileProvider$$ExternalSyntheticOutline0.m(0.055f, FileProvider$$ExternalSyntheticOutline0.m(0.055f, FileProvider$$ExternalSyntheticOutline0.m(1.28f, FileProvider$$ExternalSyntheticOutline0.m(0.2f, FileProvider$$ExternalSyntheticOutline0.m(0.13f, FileProvider$$ExternalSyntheticOutline0.m(1.6f, FileProvider$$ExternalSyntheticOutline0.m(0.72f, FileProvider$$ExternalSyntheticOutline0.m(0.72f, FileProvider$$ExternalSyntheticOutline0.m(0.045f, FileProvider$$ExternalSyntheticOutline0.m(0.035f, FileProvider$$ExternalSyntheticOutline0.m(0.06f, FileProvider$$ExternalSyntheticOutline0.m(0.13f, FileProvider$$ExternalSyntheticOutline0.m(0.12f, FileProvider$$ExternalSyntheticOutline0.m(0.018f, FileProvider$$ExternalSyntheticOutline0.m(0.28f, FileProvider$$ExternalSyntheticOutline0.m(0.3f, FileProvider$$ExternalSyntheticOutline0.m(23.0f, FileProvider$$ExternalSyntheticOutline0.m(64.0f, FileProvider$$ExternalSyntheticOutline0.m(48.0f, Float.hashCode(10.0f) * 31, 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31);
    }

    public final String toString() {
        return "NativeSpringFineSeekStyle(fieldInsetDp=10.0, puckDiameterDp=48.0, hitDiameterDp=64.0, glyphSizeDp=23.0, fieldCenterHandle=0.3, fieldPuckHandle=0.28, fieldEdgeAlpha=0.018, fieldAlpha=0.12, fieldHorizontalAlpha=0.13, fieldVerticalAlpha=0.06, fieldOverlayAlpha=0.035, fieldOverlayVerticalAlpha=0.045, horizontalTintExponent=0.72, verticalTintSpan=0.72, centerDotRadiusDp=1.6, centerDotAlpha=0.13, draggingDotAlpha=0.2, draggingGlowScale=1.28, draggingGlowAlpha=0.055, draggingGlowHorizontalAlpha=0.055, idleElevationDp=2.0, returnDurationNanos=210000000, returnStrength=3.4, rangeCompactHeightDp=120.0, rangeExpandedHeightDp=132.0, rangeCompactGapDp=2.0, rangeExpandedGapDp=8.0, libraryHeightDp=96.0, playbackGestureHeightDp=120.0, trimGestureHeightDp=104.0)";
    }
}
