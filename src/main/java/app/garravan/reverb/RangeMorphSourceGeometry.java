package app.garravan.reverb;

/**
 * Immutable pixel geometry in root coordinates, recording where a range morph starts: the root's
 * left and top edges, the body's center, and its diameter.
 */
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

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RangeMorphSourceGeometry)) return false;
        RangeMorphSourceGeometry rangeMorphSourceGeometry = (RangeMorphSourceGeometry) other;
        // Float.compare is used instead of ==, so NaN equals NaN while 0.0 and -0.0 differ.
        // Equality therefore matches the bit-based Float.hashCode below, and instances remain
        // usable as map keys.
        if (Float.compare(this.rootLeftInRootPx, rangeMorphSourceGeometry.rootLeftInRootPx) != 0) {
            return false;
        }
        if (Float.compare(this.rootTopInRootPx, rangeMorphSourceGeometry.rootTopInRootPx) != 0) {
            return false;
        }
        if (Float.compare(this.centerXInRootPx, rangeMorphSourceGeometry.centerXInRootPx) != 0) {
            return false;
        }
        if (Float.compare(this.centerYInRootPx, rangeMorphSourceGeometry.centerYInRootPx) != 0) {
            return false;
        }
        if (Float.compare(this.bodyDiameterPx, rangeMorphSourceGeometry.bodyDiameterPx) != 0) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // The fields are combined in declaration order with the usual multiplier of 31, matching
        // the comparisons in equals.
        return (((((((Float.hashCode(this.rootLeftInRootPx) * 31) + Float.hashCode(this.rootTopInRootPx)) * 31) + Float.hashCode(this.centerXInRootPx)) * 31) + Float.hashCode(this.centerYInRootPx)) * 31) + Float.hashCode(this.bodyDiameterPx);
    }

    public String toString() {
        // Every field is printed in declaration order.
        return "RangeMorphSourceGeometry(rootLeftInRootPx=" + this.rootLeftInRootPx + ", rootTopInRootPx=" + this.rootTopInRootPx + ", centerXInRootPx=" + this.centerXInRootPx + ", centerYInRootPx=" + this.centerYInRootPx + ", bodyDiameterPx=" + this.bodyDiameterPx + ")";
    }
}
