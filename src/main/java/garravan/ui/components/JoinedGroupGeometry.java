/*
 * An immutable value holding the measurements of a joined group: the top and bottom corner radii,
 * the stroke width, the stroke inset, the stroke radius, and whether the corners fit. equals,
 * hashCode and toString cover all six fields, so two instances with the same measurements can be
 * used interchangeably as keys.
 */
package garravan.ui.components;

public final class JoinedGroupGeometry {
    public final float topRadius;
    public final float bottomRadius;
    public final float strokeWidth;
    public final float strokeInset;
    public final float strokeRadius;
    public final boolean cornersFit;

    public JoinedGroupGeometry(float topRadius, float bottomRadius, float strokeWidth, float strokeInset, float strokeRadius, boolean cornersFit) {
        this.topRadius = topRadius;
        this.bottomRadius = bottomRadius;
        this.strokeWidth = strokeWidth;
        this.strokeInset = strokeInset;
        this.strokeRadius = strokeRadius;
        this.cornersFit = cornersFit;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof JoinedGroupGeometry)) return false;
        JoinedGroupGeometry that = (JoinedGroupGeometry) other;
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==,
        // which keeps equals consistent with hashCode.
        if (Float.compare(topRadius, that.topRadius) != 0) return false;
        if (Float.compare(bottomRadius, that.bottomRadius) != 0) return false;
        if (Float.compare(strokeWidth, that.strokeWidth) != 0) return false;
        if (Float.compare(strokeInset, that.strokeInset) != 0) return false;
        if (Float.compare(strokeRadius, that.strokeRadius) != 0) return false;
        return cornersFit == that.cornersFit;
    }

    public int hashCode() {
        int result = Float.hashCode(topRadius);
        result = 31 * result + Float.hashCode(bottomRadius);
        result = 31 * result + Float.hashCode(strokeWidth);
        result = 31 * result + Float.hashCode(strokeInset);
        result = 31 * result + Float.hashCode(strokeRadius);
        result = 31 * result + Boolean.hashCode(cornersFit);
        return result;
    }

    public String toString() {
        return "JoinedGroupGeometry(topRadius=" + topRadius + ", bottomRadius=" + bottomRadius + ", strokeWidth=" + strokeWidth + ", strokeInset=" + strokeInset + ", strokeRadius=" + strokeRadius + ", cornersFit=" + cornersFit + ")";
    }
}
