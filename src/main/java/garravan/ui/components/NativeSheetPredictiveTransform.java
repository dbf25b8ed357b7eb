/*
 * An immutable value holding six float factors (x and y scales, a y pivot, and y scales for a
 * child and for an overflow case and its child), with field-by-field equality, hashing and a
 * readable string form.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeSheetPredictiveTransform {
    public final float scaleX;
    public final float scaleY;
    public final float pivotY;
    public final float childScaleY;
    public final float overflowScaleY;
    public final float overflowChildScaleY;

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
        NativeSheetPredictiveTransform otherTypedObject = (NativeSheetPredictiveTransform) other;
        // Float.compare is used instead of ==, so NaN equals NaN and 0.0f differs from -0.0f; this
        // matches hashCode, which uses Float.hashCode on the same fields.
        return Float.compare(this.scaleX, otherTypedObject.scaleX) == 0 && Float.compare(this.scaleY, otherTypedObject.scaleY) == 0 && Float.compare(this.pivotY, otherTypedObject.pivotY) == 0 && Float.compare(this.childScaleY, otherTypedObject.childScaleY) == 0 && Float.compare(this.overflowScaleY, otherTypedObject.overflowScaleY) == 0 && Float.compare(this.overflowChildScaleY, otherTypedObject.overflowChildScaleY) == 0;
    }

    public final int hashCode() {
        // The hash starts from scaleX's hash times 31, then passes through scaleY, pivotY,
        // childScaleY and overflowScaleY in declaration order, each nested call taking the running
        // value and the multiplier 31; overflowChildScaleY's hash is added last.
        return Float.hashCode(this.overflowChildScaleY) + FileProvider$$ExternalSyntheticOutline0.m(this.overflowScaleY, FileProvider$$ExternalSyntheticOutline0.m(this.childScaleY, FileProvider$$ExternalSyntheticOutline0.m(this.pivotY, FileProvider$$ExternalSyntheticOutline0.m(this.scaleY, Float.hashCode(this.scaleX) * 31, 31), 31), 31), 31);
    }

    public final String toString() {
        return "NativeSheetPredictiveTransform(scaleX=" + this.scaleX + ", scaleY=" + this.scaleY + ", pivotY=" + this.pivotY + ", childScaleY=" + this.childScaleY + ", overflowScaleY=" + this.overflowScaleY + ", overflowChildScaleY=" + this.overflowChildScaleY + ')';
    }
}
