/*
 * Immutable value holding float draw dimensions, integer cache dimensions and a left/top offset,
 * with value equality over all six fields so instances can be compared or used as map keys.
 */
package garravan.ui.components;

public final class CachedPathIconFit {
    public final float drawWidth;
    public final float drawHeight;
    public final int cacheWidth;
    public final int cacheHeight;
    public final int left;
    public final int top;

    public CachedPathIconFit(float drawWidth, float drawHeight, int cacheWidth, int cacheHeight, int left, int top) {
        this.drawWidth = drawWidth;
        this.drawHeight = drawHeight;
        this.cacheWidth = cacheWidth;
        this.cacheHeight = cacheHeight;
        this.left = left;
        this.top = top;
    }

    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof CachedPathIconFit)) return false;
        final CachedPathIconFit fit = (CachedPathIconFit) o;
        // Float.compare, unlike ==, treats NaN as equal to NaN and 0.0 as different from -0.0, so
        // equality agrees with Float.hashCode below.
        if (Float.compare(this.drawWidth, fit.drawWidth) != 0) return false;
        if (Float.compare(this.drawHeight, fit.drawHeight) != 0) return false;
        if (this.cacheWidth != fit.cacheWidth) return false;
        if (this.cacheHeight != fit.cacheHeight) return false;
        if (this.left != fit.left) return false;
        return this.top == fit.top;
    }

    public final int hashCode() {
        // The hash is folded in field order with multiplier 31, and int overflow wraps silently;
        // it reads the same six fields as equals, so equal fits always hash alike.
        int result = Float.hashCode(this.drawWidth);
        result = result * 31 + Float.hashCode(this.drawHeight);
        result = result * 31 + Integer.hashCode(this.cacheWidth);
        result = result * 31 + Integer.hashCode(this.cacheHeight);
        result = result * 31 + Integer.hashCode(this.left);
        result = result * 31 + Integer.hashCode(this.top);
        return result;
    }

    public final String toString() {
        return "CachedPathIconFit(drawWidth=" + this.drawWidth + ", drawHeight=" + this.drawHeight + ", cacheWidth=" + this.cacheWidth + ", cacheHeight=" + this.cacheHeight + ", left=" + this.left + ", top=" + this.top + ")";
    }
}
