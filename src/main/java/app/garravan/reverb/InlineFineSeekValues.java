/*
 * Immutable triple of millisecond values, a cursor plus start and end bounds, with value equality,
 * hashing and a readable toString. Nothing checks that the cursor lies between start and end or
 * that start precedes end.
 */
package app.garravan.reverb;

public final class InlineFineSeekValues {
    public final int cursorMillis;
    public final int startMillis;
    public final int endMillis;

    public InlineFineSeekValues(int cursorMillis, int startMillis, int endMillis) {
        this.cursorMillis = cursorMillis;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InlineFineSeekValues)) {
            return false;
        }
        InlineFineSeekValues values = (InlineFineSeekValues) o;
        return cursorMillis == values.cursorMillis
                && startMillis == values.startMillis
                && endMillis == values.endMillis;
    }

    @Override
    public final int hashCode() {
        // The three fields are folded with multiplier 31, e.g. cursor 1, start 2, end 3 gives
        // (1*31+2)*31+3 = 1026.
        int result = Integer.hashCode(cursorMillis);
        result = result * 31 + Integer.hashCode(startMillis);
        return result * 31 + Integer.hashCode(endMillis);
    }

    @Override
    public final String toString() {
        return "InlineFineSeekValues(cursorMillis=" + cursorMillis + ", startMillis=" + startMillis
                + ", endMillis=" + endMillis + ")";
    }
}
