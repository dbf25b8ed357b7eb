/*
 * Immutable value holding two flags, first and last. Equality, hashing and toString are all built
 * from exactly those two fields, so equal instances always hash alike.
 */
package app.garravan.reverb.nativeui;

public final class ReverbRecordingGroupEdges {
    public final boolean first;
    public final boolean last;

    public ReverbRecordingGroupEdges(boolean first, boolean last) {
        this.first = first;
        this.last = last;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReverbRecordingGroupEdges)) {
            return false;
        }
        ReverbRecordingGroupEdges edges = (ReverbRecordingGroupEdges) other;
        return this.first == edges.first && this.last == edges.last;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Boolean.hashCode gives 1231 or 1237, so 31·first + last yields four distinct hashes for
        // the four flag combinations.
        return (Boolean.hashCode(this.first) * 31) + Boolean.hashCode(this.last);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "ReverbRecordingGroupEdges(first=" + this.first + ", last=" + this.last + ")";
    }
}
