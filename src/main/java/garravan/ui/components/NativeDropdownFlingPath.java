/*
 * Describes one fling as a start position in fractional row units and a whole-number target row,
 * with the signed distance between them precomputed.
 */
package garravan.ui.components;

/** Row-space path of one dropdown fling. */
public final class NativeDropdownFlingPath {
    /** Current focused position in dropdown-row coordinates. */
    public final float startPosition;
    /** Row the fling ends on. */
    public final int targetRow;
    /** Row-space displacement from [startPosition] to [targetRow]. */
    public final double rowDistance;

    public NativeDropdownFlingPath(float startPosition, int targetRow) {
        this.startPosition = startPosition;
        this.targetRow = targetRow;
        // Computed in double before validation. For example, start 2.5 and target 5 give 2.5, and
        // start 3.0 and target 1 give -2.0.
        rowDistance = (double) targetRow - startPosition;
        // Rejects infinite and negative starts. A NaN start fails too, because every comparison
        // with NaN is false.
        if (!(Math.abs(startPosition) <= Float.MAX_VALUE && startPosition >= 0f && targetRow >= 0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The target row must be exactly representable as a float. Rows above 2^24, such as
        // 16777217, round when converted and are rejected.
        if (!((float) targetRow == (double) targetRow)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }
}
