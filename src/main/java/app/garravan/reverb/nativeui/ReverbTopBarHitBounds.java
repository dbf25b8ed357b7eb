/*
 * Immutable value holding an action's hit rectangle, in the routing group's coordinates, together
 * with its requested corner radius. The radius may be larger than the shape allows; the hit test
 * caps it.
 */
package app.garravan.reverb.nativeui;

public final class ReverbTopBarHitBounds {
    public final float left;
    public final float top;
    public final float width;
    public final float height;
    public final float radius;

    public ReverbTopBarHitBounds(float left, float top, float width, float height, float radius) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.radius = radius;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReverbTopBarHitBounds)) return false;
        ReverbTopBarHitBounds bounds = (ReverbTopBarHitBounds) other;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==,
        // which keeps equals consistent with hashCode.
        if (Float.compare(left, bounds.left) != 0) return false;
        if (Float.compare(top, bounds.top) != 0) return false;
        if (Float.compare(width, bounds.width) != 0) return false;
        if (Float.compare(height, bounds.height) != 0) return false;
        return Float.compare(radius, bounds.radius) == 0;
    }

    @Override
    public final int hashCode() {
        int result = Float.hashCode(left);
        result = 31 * result + Float.hashCode(top);
        result = 31 * result + Float.hashCode(width);
        result = 31 * result + Float.hashCode(height);
        return 31 * result + Float.hashCode(radius);
    }

    @Override
    public final String toString() {
        return "ReverbTopBarHitBounds(left=" + left + ", top=" + top + ", width=" + width + ", height=" + height + ", radius=" + radius + ")";
    }
}
