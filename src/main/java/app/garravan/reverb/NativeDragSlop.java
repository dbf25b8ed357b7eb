/*
 * Accumulates movement for one axis and, once that axis component reaches the slop, returns the
 * total with the slop removed from that component. Callers choose whether a check also stores the
 * new total.
 */
package app.garravan.reverb;

import garravan.ui.geometry.Offset;

public final class NativeDragSlop {
    public final NativeDragAxis axis;
    /**
     * Packed offset, x in the high 32 bits and y in the low 32; the router resets or overwrites it
     * directly.
     */
    public long total;

    public NativeDragSlop(NativeDragAxis axis) {
        this.axis = axis;
        this.total = 0L;
    }

    /**
     * Commit false only previews; the check and the leftover both use the proposed total.
     */
    public final long postSlop_51dwZZs(long delta, float slop, boolean commit) {
        long proposed = Offset.plus_hQBYu9c(this.total, delta);
        if (commit) {
            this.total = proposed;
        }
        float axisMagnitude = this.axis == NativeDragAxis.HORIZONTAL ? Float.intBitsToFloat((int)(proposed >> 32)) : Float.intBitsToFloat((int)(proposed & 0xffffffffL));
        // Uses ≥, so a component exactly equal to the slop already counts as exceeded.
        boolean exceeded = Math.abs(axisMagnitude) >= slop;
        if (!exceeded) {
            // Packed offset with both coordinates NaN: slop not yet exceeded.
            return 9205357640488583168L;
        }
        float x;
        float y;
        if (this.axis == NativeDragAxis.HORIZONTAL) {
            // Example: horizontal, proposed (-10,3), slop 8 gives x = -10 − (−1·8) = −2 and y = 3.
            x = Float.intBitsToFloat((int)(proposed >> 32)) - Math.signum(Float.intBitsToFloat((int)(proposed >> 32))) * slop;
            y = Float.intBitsToFloat((int)(proposed & 0xffffffffL));
        } else {
            x = Float.intBitsToFloat((int)(proposed >> 32));
            y = Float.intBitsToFloat((int)(proposed & 0xffffffffL)) - Math.signum(Float.intBitsToFloat((int)(proposed & 0xffffffffL))) * slop;
        }
        return ((long) Float.floatToRawIntBits(x) << 32) | ((long) Float.floatToRawIntBits(y) & 0xffffffffL);
    }
}
