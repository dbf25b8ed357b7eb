/*
 * Immutable touch area for a top-bar target, holding its position in the parent's coordinates, its
 * size and its corner radius, and compared by value.
 */
package garravan.ui.components;

public final class NativeTopBarHitBounds {
    public final float left;
    public final float top;
    public final float width;
    public final float height;
    public final float radius;

    public NativeTopBarHitBounds(final float left, final float top, final float width, final float height, final float radius) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.radius = radius;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeTopBarHitBounds)) return false;
        final NativeTopBarHitBounds bounds = (NativeTopBarHitBounds) other;
        // Float.compare treats NaN as equal to itself and tells 0.0 from -0.0, matching
        // Float.hashCode, so equal bounds always hash alike.
        return Float.compare(left, bounds.left) == 0 &&
                Float.compare(top, bounds.top) == 0 &&
                Float.compare(width, bounds.width) == 0 &&
                Float.compare(height, bounds.height) == 0 &&
                Float.compare(radius, bounds.radius) == 0;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with factor 31, so swapping width and height
        // changes the hash.
        int result = 31 * Float.hashCode(left) + Float.hashCode(top);
        result = 31 * result + Float.hashCode(width);
        result = 31 * result + Float.hashCode(height);
        result = 31 * result + Float.hashCode(radius);
        return result;
    }

    @Override
    public final String toString() {
        return "NativeTopBarHitBounds(left=" + left + ", top=" + top + ", width=" +
                width + ", height=" + height + ", radius=" + radius + ")";
    }
}
