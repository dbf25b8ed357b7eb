/*
 * Immutable record of nine integer sizes for capture controls: overall preferred size, selector
 * size and spacing, segment width, and action height, spacing and size. The constructor stores the
 * values as given with no checks, so zero or negative sizes pass straight through. equals,
 * hashCode and toString all cover the same nine fields. A new field must be added to all three so
 * that equal objects still hash alike.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeCaptureControlMetrics {

    public final int preferredWidth;

    public final int preferredHeight;

    public final int selectorWidth;

    public final int selectorHeight;

    public final int selectorSpacing;

    /**
     * segmentWidth has no counterpart among the dp values NativeCaptureControlsStyle lists. The
     * other eight names mirror its width, height, selector and action entries, and that style also
     * has a glyph size that this class lacks.
     */
    public final int segmentWidth;

    public final int actionHeight;

    public final int actionSpacing;

    public final int actionSize;

    public NativeCaptureControlMetrics(int preferredWidth, int preferredHeight, int selectorWidth, int selectorHeight,
            int selectorSpacing, int segmentWidth, int actionHeight, int actionSpacing, int actionSize) {
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
        this.selectorWidth = selectorWidth;
        this.selectorHeight = selectorHeight;
        this.selectorSpacing = selectorSpacing;
        this.segmentWidth = segmentWidth;
        this.actionHeight = actionHeight;
        this.actionSpacing = actionSpacing;
        this.actionSize = actionSize;
    }

    /**
     * Compares every field by value and returns false at the first mismatch. The order of the
     * checks does not change the result.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeCaptureControlMetrics)) {
            return false;
        }
        NativeCaptureControlMetrics nativeCaptureControlMetrics = (NativeCaptureControlMetrics) obj;
        if (this.preferredWidth != nativeCaptureControlMetrics.preferredWidth) {
            return false;
        }
        if (this.preferredHeight != nativeCaptureControlMetrics.preferredHeight) {
            return false;
        }
        if (this.selectorWidth != nativeCaptureControlMetrics.selectorWidth) {
            return false;
        }
        if (this.selectorHeight != nativeCaptureControlMetrics.selectorHeight) {
            return false;
        }
        if (this.selectorSpacing != nativeCaptureControlMetrics.selectorSpacing) {
            return false;
        }
        if (this.segmentWidth != nativeCaptureControlMetrics.segmentWidth) {
            return false;
        }
        if (this.actionHeight != nativeCaptureControlMetrics.actionHeight) {
            return false;
        }
        if (this.actionSpacing != nativeCaptureControlMetrics.actionSpacing) {
            return false;
        }
        if (this.actionSize != nativeCaptureControlMetrics.actionSize) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Fields enter in declaration order: preferredWidth seeds the value and actionSize is
        // added at the end. Every field that equals compares takes part, so equal metrics always
        // hash alike.
        int result = Integer.hashCode(this.preferredWidth) * 31;
        result = FileProvider$$ExternalSyntheticOutline0.m(this.preferredHeight, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(this.selectorWidth, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(this.selectorHeight, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(this.selectorSpacing, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(this.segmentWidth, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(this.actionHeight, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(this.actionSpacing, result, 31);
        return Integer.hashCode(this.actionSize) + result;
    }

    public final String toString() {
        // Produces text such as NativeCaptureControlMetrics(preferredWidth=256,
        // preferredHeight=112, ..., actionSize=54), with each field name followed by its value in
        // declaration order.
        StringBuilder builder = FileProvider$$ExternalSyntheticOutline0.m("NativeCaptureControlMetrics(preferredWidth=",
                this.preferredWidth, ", preferredHeight=", this.preferredHeight, ", selectorWidth=");
        FileProvider$$ExternalSyntheticOutline0.m(builder, this.selectorWidth, ", selectorHeight=", this.selectorHeight,
                ", selectorSpacing=");
        FileProvider$$ExternalSyntheticOutline0.m(builder, this.selectorSpacing, ", segmentWidth=", this.segmentWidth,
                ", actionHeight=");
        FileProvider$$ExternalSyntheticOutline0.m(builder, this.actionHeight, ", actionSpacing=", this.actionSpacing,
                ", actionSize=");
        return builder.append(this.actionSize).append(")").toString();
    }

}
