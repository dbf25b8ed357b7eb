/*
 * An immutable value holding four integer metrics: firstAscent, ascent, descent and lastDescent.
 * Equality compares all four fields, and hashing combines them in declaration order, so instances
 * with equal numbers are interchangeable as map or set keys.
 */
package app.garravan.reverb.nativeui;

public final class ReverbLineHeightMetrics {
    public ReverbLineHeightMetrics(int firstAscent, int ascent, int descent, int lastDescent) {
        this.firstAscent = firstAscent;
        this.ascent = ascent;
        this.descent = descent;
        this.lastDescent = lastDescent;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReverbLineHeightMetrics)) return false;
        ReverbLineHeightMetrics that = (ReverbLineHeightMetrics) other;
        if (firstAscent != that.firstAscent) return false;
        if (ascent != that.ascent) return false;
        if (descent != that.descent) return false;
        if (lastDescent != that.lastDescent) return false;
        return true;
    }

    public int hashCode() {
        // This is the usual combination with a multiplier of 31. For example, (1, 2, 3, 4) hashes
        // to ((1*31 + 2)*31 + 3)*31 + 4 = 31810.
        int result = Integer.hashCode(firstAscent);
        result = 31 * result + Integer.hashCode(ascent);
        result = 31 * result + Integer.hashCode(descent);
        result = 31 * result + Integer.hashCode(lastDescent);
        return result;
    }

    public String toString() {
        return "ReverbLineHeightMetrics(firstAscent=" + firstAscent + ", ascent=" + ascent + ", descent=" + descent + ", lastDescent=" + lastDescent + ")";
    }

    public final int firstAscent;
    public final int ascent;
    public final int descent;
    public final int lastDescent;
}
