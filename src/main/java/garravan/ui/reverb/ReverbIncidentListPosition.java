/*
 * Value pair that records a list's scroll position: the index of the first visible item and how
 * far that item is scrolled. Two positions are equal only when both numbers match, so it can be
 * compared to detect a change.
 */
package garravan.ui.reverb;

public final class ReverbIncidentListPosition {
    public final int firstVisibleItemIndex;
    public final int firstVisibleItemScrollOffset;

    public ReverbIncidentListPosition(int firstVisibleItemIndex, int firstVisibleItemScrollOffset) {
        this.firstVisibleItemIndex = firstVisibleItemIndex;
        this.firstVisibleItemScrollOffset = firstVisibleItemScrollOffset;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReverbIncidentListPosition)) {
            return false;
        }
        ReverbIncidentListPosition other = (ReverbIncidentListPosition) obj;
        if (this.firstVisibleItemIndex != other.firstVisibleItemIndex || this.firstVisibleItemScrollOffset != other.firstVisibleItemScrollOffset) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Integer.hashCode returns the value itself, so index 3 with offset 10 hashes to 3*31+10 =
        // 103. Index 0 with offset 103 gives the same hash.
        return Integer.hashCode(this.firstVisibleItemScrollOffset) + (Integer.hashCode(this.firstVisibleItemIndex) * 31);
    }

    public final String toString() {
        return "ReverbIncidentListPosition(firstVisibleItemIndex=" + this.firstVisibleItemIndex + ", firstVisibleItemScrollOffset=" + this.firstVisibleItemScrollOffset + ")";
    }
}
