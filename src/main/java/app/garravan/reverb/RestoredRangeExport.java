/*
 * Immutable pair of start and end times in seconds, with value equality over both fields.
 */
package app.garravan.reverb;

public final class RestoredRangeExport {
    public final float startSeconds;
    public final float endSeconds;

    public RestoredRangeExport(float startSeconds, float endSeconds) {
        this.startSeconds = startSeconds;
        this.endSeconds = endSeconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RestoredRangeExport)) return false;
        RestoredRangeExport other = (RestoredRangeExport) o;
        // Float.compare rather than == makes NaN equal NaN and tells 0.0f from -0.0f, which keeps
        // equals consistent with Float.hashCode.
        return Float.compare(startSeconds, other.startSeconds) == 0 &&
                Float.compare(endSeconds, other.endSeconds) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(startSeconds) * 31 + Float.hashCode(endSeconds);
    }

    @Override
    public String toString() {
        return "RestoredRangeExport(startSeconds=" + startSeconds + ", endSeconds=" + endSeconds + ")";
    }
}
