/*
 * Immutable value holder for five pixel measurements in root coordinates: a root's left and top, a
 * centre point and a body diameter. Equality and hashing cover all five fields, and toString lists
 * them by name.
 */
package garravan.ui.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class RangeMorphSourceGeometry {
    public final float rootLeftInRootPx;
    public final float rootTopInRootPx;
    public final float centerXInRootPx;
    public final float centerYInRootPx;
    public final float bodyDiameterPx;

    public RangeMorphSourceGeometry(float rootLeftInRootPx, float rootTopInRootPx, float centerXInRootPx, float centerYInRootPx, float bodyDiameterPx) {
        this.rootLeftInRootPx = rootLeftInRootPx;
        this.rootTopInRootPx = rootTopInRootPx;
        this.centerXInRootPx = centerXInRootPx;
        this.centerYInRootPx = centerYInRootPx;
        this.bodyDiameterPx = bodyDiameterPx;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RangeMorphSourceGeometry)) {
            return false;
        } else {
            RangeMorphSourceGeometry that = (RangeMorphSourceGeometry)other;
            // Float.compare, unlike ==, treats NaN as equal to NaN and tells 0.0 from -0.0, so
            // equals stays reflexive even when a field is NaN.
            if (Float.compare(this.rootLeftInRootPx, that.rootLeftInRootPx) != 0) {
                return false;
            } else if (Float.compare(this.rootTopInRootPx, that.rootTopInRootPx) != 0) {
                return false;
            } else if (Float.compare(this.centerXInRootPx, that.centerXInRootPx) != 0) {
                return false;
            } else if (Float.compare(this.centerYInRootPx, that.centerYInRootPx) != 0) {
                return false;
            } else {
                return Float.compare(this.bodyDiameterPx, that.bodyDiameterPx) == 0;
            }
        }
    }

    public final int hashCode() {
        // Starts from the hash of rootLeftInRootPx times 31, passes the top and centre fields
        // through m with factor 31 in field order, then adds the hash of bodyDiameterPx.
        // Float.hashCode uses the same bit identity as Float.compare, which keeps hashing
        // consistent with equals.
        return Float.hashCode(this.bodyDiameterPx) + FileProvider$$ExternalSyntheticOutline0.m(this.centerYInRootPx, FileProvider$$ExternalSyntheticOutline0.m(this.centerXInRootPx, FileProvider$$ExternalSyntheticOutline0.m(this.rootTopInRootPx, Float.hashCode(this.rootLeftInRootPx) * 31, 31), 31), 31);
    }

    public final String toString() {
        return "RangeMorphSourceGeometry(rootLeftInRootPx=" + this.rootLeftInRootPx + ", rootTopInRootPx=" + this.rootTopInRootPx + ", centerXInRootPx=" + this.centerXInRootPx + ", centerYInRootPx=" + this.centerYInRootPx + ", bodyDiameterPx=" + this.bodyDiameterPx + ")";
    }
}
