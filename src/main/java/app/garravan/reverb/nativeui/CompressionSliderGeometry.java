/*
 * Immutable value holding the pixel measurements of a compression slider: overall width and
 * height, a visual top offset, and the position and size of both the thumb and the track.
 * Equality, hashing and the text form are all built field by field over the same eleven ints. Two
 * instances built from the same numbers therefore compare equal and hash alike, so a newly
 * computed geometry can be compared against an earlier one to tell whether any measurement
 * changed.
 */
package app.garravan.reverb.nativeui;

public final class CompressionSliderGeometry {
    public final int width;
    public final int outerHeight;
    public final int visualTop;
    public final int thumbWidth;
    public final int thumbHeight;
    public final int thumbX;
    public final int thumbY;
    public final int trackX;
    public final int trackY;
    public final int trackWidth;
    public final int trackHeight;

    public CompressionSliderGeometry(
            int width,
            int outerHeight,
            int visualTop,
            int thumbWidth,
            int thumbHeight,
            int thumbX,
            int thumbY,
            int trackX,
            int trackY,
            int trackWidth,
            int trackHeight) {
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

    /**
     * Equal only to another CompressionSliderGeometry whose eleven fields all match; because the
     * class is final, no subclass can take part in the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompressionSliderGeometry)) {
            return false;
        }
        CompressionSliderGeometry other = (CompressionSliderGeometry) o;
        return width == other.width
                && outerHeight == other.outerHeight
                && visualTop == other.visualTop
                && thumbWidth == other.thumbWidth
                && thumbHeight == other.thumbHeight
                && thumbX == other.thumbX
                && thumbY == other.thumbY
                && trackX == other.trackX
                && trackY == other.trackY
                && trackWidth == other.trackWidth
                && trackHeight == other.trackHeight;
    }

    /**
     * Integer.hashCode returns the int itself, so the result is a base-31 polynomial of the fields
     * in declaration order that wraps on overflow; width 1 with every other field 0 gives 31 to
     * the tenth power, truncated to 32 bits. Equal objects always hash alike because both methods
     * read the same fields.
     */
    @Override
    public int hashCode() {
        int result = Integer.hashCode(width);
        result = result * 31 + Integer.hashCode(outerHeight);
        result = result * 31 + Integer.hashCode(visualTop);
        result = result * 31 + Integer.hashCode(thumbWidth);
        result = result * 31 + Integer.hashCode(thumbHeight);
        result = result * 31 + Integer.hashCode(thumbX);
        result = result * 31 + Integer.hashCode(thumbY);
        result = result * 31 + Integer.hashCode(trackX);
        result = result * 31 + Integer.hashCode(trackY);
        result = result * 31 + Integer.hashCode(trackWidth);
        result = result * 31 + Integer.hashCode(trackHeight);
        return result;
    }

    /**
     * Prints every field as name=value in declaration order, wrapped in the class name and
     * parentheses.
     */
    @Override
    public String toString() {
        return "CompressionSliderGeometry(width=" + width
                + ", outerHeight=" + outerHeight
                + ", visualTop=" + visualTop
                + ", thumbWidth=" + thumbWidth
                + ", thumbHeight=" + thumbHeight
                + ", thumbX=" + thumbX
                + ", thumbY=" + thumbY
                + ", trackX=" + trackX
                + ", trackY=" + trackY
                + ", trackWidth=" + trackWidth
                + ", trackHeight=" + trackHeight
                + ")";
    }
}
