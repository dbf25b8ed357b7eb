/*
 * Immutable value holding four pixel offsets for line-height adjustment, compared and hashed by
 * value. NativeEditableLineHeightSpan reads only ascent and descent, which it writes into
 * Paint.FontMetricsInt for lines it does not trim.
 */
package garravan.ui.text;

public final class NativeEditorLineHeightMetrics {
    public final int firstAscent;
    public final int ascent;
    public final int descent;
    public final int lastDescent;

    public NativeEditorLineHeightMetrics(
            int firstAscent,
            int ascent,
            int descent,
            int lastDescent
    ) {
        this.firstAscent = firstAscent;
        this.ascent = ascent;
        this.descent = descent;
        this.lastDescent = lastDescent;
    }

    /**
     * Two instances are equal only when all four ints match, so the type works as a map key or in
     * equality checks.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeEditorLineHeightMetrics)) return false;

        NativeEditorLineHeightMetrics that = (NativeEditorLineHeightMetrics) o;
        if (firstAscent != that.firstAscent) return false;
        if (ascent != that.ascent) return false;
        if (descent != that.descent) return false;
        return lastDescent == that.lastDescent;
    }

    /**
     * Folds the four fields in declaration order with multiplier 31, the same fields equals
     * compares, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        int result = Integer.hashCode(firstAscent);
        result = 31 * result + Integer.hashCode(ascent);
        result = 31 * result + Integer.hashCode(descent);
        result = 31 * result + Integer.hashCode(lastDescent);
        return result;
    }

    @Override
    public String toString() {
        return "NativeEditorLineHeightMetrics(" +
                "firstAscent=" + firstAscent +
                ", ascent=" + ascent +
                ", descent=" + descent +
                ", lastDescent=" + lastDescent +
                ")";
    }
}
