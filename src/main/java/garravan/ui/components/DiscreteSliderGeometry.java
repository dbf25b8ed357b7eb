/*
 * Immutable value holding a discrete slider's pixel layout: overall width and outer height, a
 * visual top, the thumb's size and position, and the track's position and size. Equality, hashing
 * and toString cover all eleven integer fields, so two layouts compare equal only when every field
 * matches.
 */
package garravan.ui.components;

public final class DiscreteSliderGeometry {
    public final int width;
    public final int outerHeight;
    public final int visualTop;
    public final int thumbWidth;
    public final int thumbHeight;
    /**
     * Stored as given: the constructor checks no ranges, so thumb and track positions are not
     * guaranteed to lie within width and outerHeight.
     */
    public final int thumbX;
    public final int thumbY;
    public final int trackX;
    public final int trackY;
    public final int trackWidth;
    public final int trackHeight;

    /**
     * Argument order matches field order; swapping two adjacent ints compiles silently and yields
     * a different geometry.
     */
    public DiscreteSliderGeometry(int width, int outerHeight, int visualTop, int thumbWidth, int thumbHeight, int thumbX, int thumbY, int trackX, int trackY, int trackWidth, int trackHeight) {
        this.width = width;
        this.outerHeight = outerHeight;
        this.visualTop = visualTop;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
        this.thumbX = thumbX;
        this.thumbY = thumbY;
        this.trackX = trackX;
        this.trackY = trackY;
        this.trackWidth = trackWidth;
        this.trackHeight = trackHeight;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof DiscreteSliderGeometry)) return false;
        final DiscreteSliderGeometry geometry = (DiscreteSliderGeometry)o;
        // Plain int comparisons in declaration order; the first mismatch returns false.
        if (this.width != geometry.width) return false;
        if (this.outerHeight != geometry.outerHeight) return false;
        if (this.visualTop != geometry.visualTop) return false;
        if (this.thumbWidth != geometry.thumbWidth) return false;
        if (this.thumbHeight != geometry.thumbHeight) return false;
        if (this.thumbX != geometry.thumbX) return false;
        if (this.thumbY != geometry.thumbY) return false;
        if (this.trackX != geometry.trackX) return false;
        if (this.trackY != geometry.trackY) return false;
        if (this.trackWidth != geometry.trackWidth) return false;
        return this.trackHeight == geometry.trackHeight;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so this is a base-31 polynomial over the
        // fields in declaration order, with int overflow wrapping; all zeros except a trackHeight
        // of 5 hashes to 5.
        int result = Integer.hashCode(this.width);
        result = result * 31 + Integer.hashCode(this.outerHeight);
        result = result * 31 + Integer.hashCode(this.visualTop);
        result = result * 31 + Integer.hashCode(this.thumbWidth);
        result = result * 31 + Integer.hashCode(this.thumbHeight);
        result = result * 31 + Integer.hashCode(this.thumbX);
        result = result * 31 + Integer.hashCode(this.thumbY);
        result = result * 31 + Integer.hashCode(this.trackX);
        result = result * 31 + Integer.hashCode(this.trackY);
        result = result * 31 + Integer.hashCode(this.trackWidth);
        result = result * 31 + Integer.hashCode(this.trackHeight);
        return result;
    }

    @Override
    public final String toString() {
        // Lists the fields in declaration order, matching the constructor's parameter order.
        return "DiscreteSliderGeometry(width=" + this.width + ", outerHeight=" + this.outerHeight + ", visualTop=" + this.visualTop + ", thumbWidth=" + this.thumbWidth + ", thumbHeight=" + this.thumbHeight + ", thumbX=" + this.thumbX + ", thumbY=" + this.thumbY + ", trackX=" + this.trackX + ", trackY=" + this.trackY + ", trackWidth=" + this.trackWidth + ", trackHeight=" + this.trackHeight + ")";
    }
}
