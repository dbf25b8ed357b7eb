/*
 * An immutable value holding a float draw size, an int cache size and an int left and top offset,
 * with equality over all six fields. Float fields are compared with Float.compare, so NaN equals
 * NaN while 0.0 and -0.0 differ. This matches Float.hashCode, so equal bounds always hash alike.
 * Fields are checked in declaration order, and the first mismatch returns false.
 */
package app.garravan.reverb.nativeui;

public final class ReverbBrandFillBounds {
    public final float drawWidth;
    public final float drawHeight;
    public final int cacheWidth;
    public final int cacheHeight;
    public final int left;
    public final int top;

    public ReverbBrandFillBounds(float drawWidth,
                                 float drawHeight,
                                 int cacheWidth,
                                 int cacheHeight,
                                 int left,
                                 int top) {
        this.drawWidth = drawWidth;
        this.drawHeight = drawHeight;
        this.cacheWidth = cacheWidth;
        this.cacheHeight = cacheHeight;
        this.left = left;
        this.top = top;
    }

    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }
        if (!(other instanceof ReverbBrandFillBounds)) {
            return false;
        }
        ReverbBrandFillBounds reverbBrandFillBounds = (ReverbBrandFillBounds)other;

        // Float.compare is used rather than ==. This keeps equals consistent with hashCode for NaN
        // and for signed zeros.
        if (Float.compare(drawWidth, reverbBrandFillBounds.drawWidth) != 0) {
            return false;
        }
        if (Float.compare(drawHeight, reverbBrandFillBounds.drawHeight) != 0) {
            return false;
        }
        if (cacheWidth != reverbBrandFillBounds.cacheWidth) {
            return false;
        }
        if (cacheHeight != reverbBrandFillBounds.cacheHeight) {
            return false;
        }
        if (left != reverbBrandFillBounds.left) {
            return false;
        }
        return top == reverbBrandFillBounds.top;
    }

    public int hashCode() {
        // Each field is folded in as result * 31 + hash, in the same order that equals checks
        // them.
        int result = Float.hashCode(drawWidth);
        result = result * 31 + Float.hashCode(drawHeight);
        result = result * 31 + Integer.hashCode(cacheWidth);
        result = result * 31 + Integer.hashCode(cacheHeight);
        result = result * 31 + Integer.hashCode(left);
        return result * 31 + Integer.hashCode(top);
    }

    public String toString() {
        // The string lists all six fields in declaration order.
        return "ReverbBrandFillBounds(drawWidth=" + drawWidth + ", drawHeight=" + drawHeight + ", cacheWidth=" + cacheWidth + ", cacheHeight=" + cacheHeight + ", left=" + left + ", top=" + top + ")";
    }
}
