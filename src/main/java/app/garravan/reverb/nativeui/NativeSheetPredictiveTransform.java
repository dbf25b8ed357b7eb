/*
 * Immutable value of six floats whose equals, hashCode and toString each use all six fields. All
 * three follow constructor order: scaleX, scaleY, pivotY, childScaleY, overflowScaleY,
 * overflowChildScaleY. Two transforms are equal only when every field compares equal under
 * Float.compare, and equal transforms hash alike.
 */
package app.garravan.reverb.nativeui;


import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;
import app.garravan.reverb.ExportRange$$ExternalSyntheticOutline0;

public final class NativeSheetPredictiveTransform {
    public final float childScaleY;
    public final float overflowChildScaleY;
    public final float overflowScaleY;
    public final float pivotY;
    public final float scaleX;
    public final float scaleY;

    /**
     * Parameters follow this constructor order, not the alphabetical field order above; all six
     * are floats, so two swapped arguments still compile.
     */
    public NativeSheetPredictiveTransform(float scaleX, float scaleY, float pivotY, float childScaleY, float overflowScaleY, float overflowChildScaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.pivotY = pivotY;
        this.childScaleY = childScaleY;
        this.overflowScaleY = overflowScaleY;
        this.overflowChildScaleY = overflowChildScaleY;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeSheetPredictiveTransform)) {
            return false;
        }
        NativeSheetPredictiveTransform transform = (NativeSheetPredictiveTransform) other;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which keeps
        // equals consistent with Float.hashCode.
        return Float.compare(this.scaleX, transform.scaleX) == 0 && Float.compare(this.scaleY, transform.scaleY) == 0 && Float.compare(this.pivotY, transform.pivotY) == 0 && Float.compare(this.childScaleY, transform.childScaleY) == 0 && Float.compare(this.overflowScaleY, transform.overflowScaleY) == 0 && Float.compare(this.overflowChildScaleY, transform.overflowChildScaleY) == 0;
    }

    public final int hashCode() {
        // Nests from scaleX outward to overflowChildScaleY, folding every field in with multiplier
        // 31, so transforms that are equal under equals hash the same.
        return Float.hashCode(this.overflowChildScaleY) + FileProvider$$ExternalSyntheticOutline0.m(this.overflowScaleY, FileProvider$$ExternalSyntheticOutline0.m(this.childScaleY, FileProvider$$ExternalSyntheticOutline0.m(this.pivotY, FileProvider$$ExternalSyntheticOutline0.m(this.scaleY, Float.hashCode(this.scaleX) * 31, 31), 31), 31), 31);
    }

    public final String toString() {
        float scaleX = this.scaleX;
        float scaleY = this.scaleY;
        float pivotY = this.pivotY;
        float childScaleY = this.childScaleY;
        float overflowScaleY = this.overflowScaleY;
        float overflowChildScaleY = this.overflowChildScaleY;
        StringBuilder builder = ExportRange$$ExternalSyntheticOutline0.m("NativeSheetPredictiveTransform(scaleX=", scaleX, ", scaleY=", scaleY, ", pivotY=");
        builder.append(pivotY);
        builder.append(", childScaleY=");
        builder.append(childScaleY);
        builder.append(", overflowScaleY=");
        builder.append(overflowScaleY);
        builder.append(", overflowChildScaleY=");
        builder.append(overflowChildScaleY);
        builder.append(")");
        return builder.toString();
    }
}
