/*
 * Value-like style holding the label typography role, LABEL_LARGE. The other style values (corner
 * radius, paddings, glyph size and gap, alphas, preferred width) are fixed numbers that appear
 * only in equals, hashCode and toString.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;
import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import garravan.ui.text.NativeTypographyRole;

public final class NativeBufferSegmentStyle {
    public final NativeTypographyRole labelRole;

    /**
     * Takes no arguments, so every instance gets the same role.
     */
    public NativeBufferSegmentStyle() {
        NativeTypographyRole nativeTypographyRole = NativeTypographyRole.LABEL_LARGE;
        nativeTypographyRole.getClass();
        this.labelRole = nativeTypographyRole;
        if (!(Math.abs(16.0f) <= Float.MAX_VALUE)) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            throw null;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeBufferSegmentStyle)) {
            return false;
        }
        NativeBufferSegmentStyle nativeBufferSegmentStyle = (NativeBufferSegmentStyle) obj;
        // Only labelRole could differ between instances, and the constructor always sets
        // LABEL_LARGE, so any two instances are equal.
        if (Float.compare(16.0f, 16.0f) != 0 || this.labelRole != nativeBufferSegmentStyle.labelRole) {
            return false;
        }
        return Float.compare(0.74f, 0.74f) == 0 && Float.compare(0.62f, 0.62f) == 0 && Float.compare(0.3f, 0.3f) == 0 && Float.compare(0.12f, 0.12f) == 0;
    }

    @Override
    public final int hashCode() {
        // Chains the fixed values and labelRole's hash through the helper in the order toString
        // lists them, ending with 0.12 below.
        int result = FileProvider$$ExternalSyntheticOutline0.m(7, FileProvider$$ExternalSyntheticOutline0.m(18, FileProvider$$ExternalSyntheticOutline0.m(11, FileProvider$$ExternalSyntheticOutline0.m(12, Float.hashCode(16.0f) * 31, 31), 31), 31), 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(112, FileProvider$$ExternalSyntheticOutline0.m(0.3f, FileProvider$$ExternalSyntheticOutline0.m(0.62f, FileProvider$$ExternalSyntheticOutline0.m(0.74f, (this.labelRole.hashCode() + result) * 31, 31), 31), 31), 31);
        return Float.hashCode(0.12f) + result;
    }

    @Override
    public final String toString() {
        return "NativeBufferSegmentStyle(cornerRadiusDp=16.0, horizontalPaddingDp=12, verticalPaddingDp=11, glyphSizeDp=18, glyphGapDp=7, labelRole=" + this.labelRole + ", selectedFillAlpha=0.74, selectedDisabledInkAlpha=0.62, idleDisabledInkAlpha=0.3, preferredWidthDp=112, inactiveRecordingFillAlpha=0.12)";
    }
}
