/*
 * Immutable record of a row's place in a group and whether its top and bottom edges are square,
 * with value equality over all four flags. The constructor lets a mask override the two square
 * flags before they are stored.
 */
package garravan.ui.components;

public final class NativeGroupEdges {

    /** Whether this is the first row of the group. */
    public final boolean first;

    /** Whether this is the last row of the group. */
    public final boolean last;

    /** Whether the top edge is drawn square. */
    public final boolean squareTop;

    /** Whether the bottom edge is drawn square. */
    public final boolean squareBottom;

    /** Bits 4 and 8 of {@code mask} reset squareTop and squareBottom to false. */
    public NativeGroupEdges(
        int mask,
        boolean first,
        boolean last,
        boolean squareTop,
        boolean squareBottom
    ) {
        // Only bits 4 and 8 are read, and they can only clear a flag. For example, mask 12 with
        // squareTop and squareBottom true stores both as false, while mask 0 keeps the arguments.
        // first and last always come straight from the arguments.
        squareTop = (mask & 4) != 0 ? false : squareTop;
        squareBottom = (mask & 8) != 0 ? false : squareBottom;
        this.first = first;
        this.last = last;
        this.squareTop = squareTop;
        this.squareBottom = squareBottom;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeGroupEdges)) return false;
        NativeGroupEdges edges = (NativeGroupEdges) other;
        if (first != edges.first) return false;
        if (last != edges.last) return false;
        if (squareTop != edges.squareTop) return false;
        if (squareBottom != edges.squareBottom) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines first, last, squareTop and squareBottom in that order, matching the fields
        // equals compares.
        int result = Boolean.hashCode(first);
        result = 31 * result + Boolean.hashCode(last);
        result = 31 * result + Boolean.hashCode(squareTop);
        result = 31 * result + Boolean.hashCode(squareBottom);
        return result;
    }

    @Override
    public final String toString() {
        return "NativeGroupEdges(first=" + first + ", last=" + last + ", squareTop=" + squareTop + ", squareBottom=" + squareBottom + ")";
    }
}
