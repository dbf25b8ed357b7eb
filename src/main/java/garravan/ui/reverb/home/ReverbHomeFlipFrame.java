/*
 * A small mutable description of a flip: rotation in degrees and a depth scale. Equality and the
 * string form also cover a pivot and an alpha whose values never change.
 */
package garravan.ui.reverb.home;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

// Pivot fraction (0.5) and content alpha (1.0) are fixed.
public final class ReverbHomeFlipFrame {
    /**
     * Defaults of 0 degrees and scale 1 mean the frame starts unflipped.
     */
    public float degrees = 0.0f;
    public float depthScale = 1.0f;
    
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReverbHomeFlipFrame)) {
            return false;
        }
        ReverbHomeFlipFrame other = (ReverbHomeFlipFrame) obj;
        return Float.compare(this.degrees, other.degrees) == 0 && Float.compare(this.depthScale, other.depthScale) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds in degrees, the fixed 0.5, depthScale and the fixed 1.0, in that order; equals
        // compares only the two fields, which stays consistent because the constants never differ.
        return Float.hashCode(1.0f) + (FileProvider$$ExternalSyntheticOutline0.m(this.depthScale, FileProvider$$ExternalSyntheticOutline0.m(0.5f, Float.hashCode(this.degrees) * 31, 31), 31));
    }

    @Override
    public final String toString() {
        return "ReverbHomeFlipFrame(degrees=" + this.degrees + ", pivotFractionX=0.5, depthScale=" + this.depthScale + ", contentAlpha=1.0)";
    }
}
