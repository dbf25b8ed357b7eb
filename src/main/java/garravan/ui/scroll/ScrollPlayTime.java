/*
 * Turns frame timestamps into a scaled play time: advance adds up the gaps between frames, each
 * divided by a speed factor, and returns the running total.
 */
package garravan.ui.scroll;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

public final class ScrollPlayTime {
    public double elapsed;
    public long previousFrame;

    public ScrollPlayTime() {
        this.previousFrame = Long.MIN_VALUE;
    }

    public final long advance(float f, long previousFrame) {
        // A negative factor goes to the "Failed requirement." helper and returns 0 without
        // changing any state.
        if (f < 0.0f) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            return 0L;
        }
        // A zero factor returns Long.MAX_VALUE and leaves the stored frame and elapsed time
        // unchanged.
        if (f == 0.0f) {
            return Long.MAX_VALUE;
        }
        long lastFrame = this.previousFrame;
        // The first call only records the frame and returns 0. Example: previousFrame 1000 and
        // then 1016 with factor 2 add 16 / 2 = 8; a frame earlier than the stored one adds
        // nothing.
        if (lastFrame != Long.MIN_VALUE) {
            double d = this.elapsed;
            long frameDelta = previousFrame - lastFrame;
            if (frameDelta < 0) {
                frameDelta = 0;
            }
            this.elapsed = (double) frameDelta / f + d;
        }
        this.previousFrame = previousFrame;
        // The running total is narrowed to float and then truncated toward zero to a long.
        return (long) (float) this.elapsed;
    }
}
