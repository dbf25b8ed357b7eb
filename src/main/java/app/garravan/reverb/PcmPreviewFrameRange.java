/*
 * Immutable half-open range of frames, from first up to but not including endExclusive.
 */
package app.garravan.reverb;

public final class PcmPreviewFrameRange {
    public final long first;
    public final long endExclusive;

    public PcmPreviewFrameRange(long first, long endExclusive) {
        this.first = first;
        this.endExclusive = endExclusive;
        // Requires a non-negative start and an end no smaller than it; equal values give an empty
        // range, so (5, 5) holds no frames, while (5, 4) or (-1, 0) throw.
        if (first < 0L || endExclusive < first) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PcmPreviewFrameRange)) {
            return false;
        }
        PcmPreviewFrameRange range = (PcmPreviewFrameRange) o;
        return first == range.first && endExclusive == range.endExclusive;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(first) * 31 + Long.hashCode(endExclusive);
    }

    @Override
    public final String toString() {
        return "PcmPreviewFrameRange(first=" + first + ", endExclusive=" + endExclusive + ")";
    }
}
