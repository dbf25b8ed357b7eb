/*
 * Mutable rectangle for one overflow cue, plus its fixed direction and target size; place()
 * rewrites it and contains() reads it.
 */
package garravan.ui.components;

/** Mutable bounds of an overflow cue, reused for placement and hit testing. */
public final class NativeDropdownOverflowCueBounds {
    public final int direction;
    public final int targetPx;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public boolean placed;

    public NativeDropdownOverflowCueBounds(int direction, int targetPx) {
        this.direction = direction;
        this.targetPx = targetPx;
        // Direction must be exactly -1 or 1, and the target must be positive. The fields are
        // assigned before these checks run.
        if (!(direction == -1 || direction == 1)) throw new IllegalArgumentException("Failed requirement.");
        if (!(targetPx > 0)) throw new IllegalArgumentException("Failed requirement.");
    }
}
