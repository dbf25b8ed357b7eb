package app.garravan.reverb;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import android.view.View;


import kotlin.ranges.ClosedFloatingPointRange;
import kotlin.ranges.RangesKt;
import garravan.ui.reverb.RangeEditTarget;

public abstract class RangeEndpointActionKt {
    /**
     * Returns null for NaN, infinite, zero or negative lengths. Each endpoint keeps a gap of up to
     * 0.05 seconds from the far end. For 2.0 seconds, START may move within 0 to 1.95 and END
     * within 0.05 to 2.0.
     */
    public static final ClosedFloatingPointRange<Float> rangeEndpointLimits(float seconds, RangeEditTarget target) {
        if (!(Math.abs(seconds) <= Float.MAX_VALUE && seconds > 0.0f)) {
            return null;
        }
        float d = Math.min(0.05F, seconds);
        switch (target.ordinal()) {
            case 0:
                float endSeconds = seconds - d;
                // For large floats, seconds - d can round back to seconds, so nextDown keeps START
                // strictly below the length.
                return RangesKt.rangeTo(0.0f, endSeconds < seconds ? endSeconds : Math.nextDown(seconds));

            case 1:
                return RangesKt.rangeTo(d, seconds);

            default:
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
                return null;
        }
    }

    public static final int infoAtMost(int px) {
        // Integer.MIN_VALUE is the AT_MOST mode bit of View.MeasureSpec. Negative sizes clamp to
        // 0.
        return View.MeasureSpec.makeMeasureSpec(Math.max(0, px), Integer.MIN_VALUE);
    }
}
