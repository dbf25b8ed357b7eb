/*
 * Immutable pair of a selection length and an end offset in milliseconds, with value equality over
 * both fields.
 */
package app.garravan.reverb;

public final class RememberedRangeExport {
    public final long selectionLengthMillis;
    public final long endOffsetMillis;

    public RememberedRangeExport(long selectionLengthMillis, long endOffsetMillis) {
        this.selectionLengthMillis = selectionLengthMillis;
        this.endOffsetMillis = endOffsetMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RememberedRangeExport)) return false;
        RememberedRangeExport other = (RememberedRangeExport) o;
        return selectionLengthMillis == other.selectionLengthMillis &&
                endOffsetMillis == other.endOffsetMillis;
    }

    @Override
    public int hashCode() {
        // Order matters: (1, 2) hashes to 1*31+2 = 33, while (2, 1) gives 63, matching equals,
        // which also compares the fields by position.
        return Long.hashCode(selectionLengthMillis) * 31 + Long.hashCode(endOffsetMillis);
    }

    @Override
    public String toString() {
        return "RememberedRangeExport(selectionLengthMillis=" + selectionLengthMillis +
                ", endOffsetMillis=" + endOffsetMillis + ")";
    }
}
