/*
 * Tracks a pull-to-refresh drag: consume adds each delta to the total pulled, keeps that total at
 * zero or above, and returns the part of the delta it took.
 */
package app.garravan.reverb.nativeui;

import kotlin.ranges.RangesKt;

public final class NativePullRefreshDrag {
    public float distancePulled;
    public float verticalOffset;
    public final int thresholdPx;

    public NativePullRefreshDrag(int thresholdPx) {
        this.thresholdPx = thresholdPx;
    }

    public final float consume(float delta, boolean blocked) {
        if (blocked) {
            return 0.0f;
        }
        float previous = this.distancePulled;
        float pulled = delta + previous;
        // An upward delta larger than the pull is only partly consumed: with previous 10 and delta
        // -25, the consumed amount is -10.
        if (pulled < 0.0f) {
            pulled = 0.0f;
        }
        float consumed = pulled - previous;
        this.distancePulled = pulled;
        float offset = pulled * 0.5f;
        float threshold = this.thresholdPx;
        if (!(offset <= threshold)) {
            float overshoot = RangesKt.coerceIn(Math.abs(offset / threshold) - 1.0f, 0.0f, 2.0f);
            // With thresholdPx 100 and 300 pulled, the offset of 150 gives overshoot 0.5, then 0.5
            // - 0.0625 = 0.4375, so the offset becomes 143.75. Overshoot caps at 2, which limits
            // the offset to twice the threshold.
            offset = ((overshoot - ((float) Math.pow(overshoot, 2.0d)) / 4.0f) * threshold) + threshold;
        }
        this.verticalOffset = offset;
        return consumed;
    }
}
