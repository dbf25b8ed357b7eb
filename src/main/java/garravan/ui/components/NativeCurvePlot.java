/*
 * Immutable value holding the four edges of a plot rectangle, with equality, hashing and a text
 * form over all four floats.
 */
package garravan.ui.components;

public final class NativeCurvePlot {
    public final float bottom;
    public final float left;
    public final float right;
    public final float top;

    /**
     * Arguments run left, top, right, bottom, unlike the field order, so callers must pass them in
     * this order.
     */
    public NativeCurvePlot(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeCurvePlot)) return false;
        NativeCurvePlot that = (NativeCurvePlot) other;
        // Float.compare treats NaN as equal to NaN and keeps 0.0 and -0.0 distinct, which matches
        // Float.hashCode, so equal plots hash alike.
        if (Float.compare(this.left, that.left) != 0) return false;
        if (Float.compare(this.top, that.top) != 0) return false;
        if (Float.compare(this.right, that.right) != 0) return false;
        if (Float.compare(this.bottom, that.bottom) != 0) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.bottom) + ((Float.hashCode(this.right) + ((Float.hashCode(this.top) + (Float.hashCode(this.left) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "NativeCurvePlot(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
    }
}
