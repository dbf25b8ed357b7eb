/*
 * Computes fling constants once at class load: the platform scroll friction, a deceleration rate
 * ln(0.78)/ln(0.9) of about 2.358, and that rate minus one, about 1.358.
 */
package garravan.ui.scroll;

import android.view.ViewConfiguration;

public abstract class NativeEdgeEffectCompatKt {
    public static final double DecelMinusOne;
    public static final double DecelerationRate;
    public static final float PlatformFlingScrollFriction;

    static {
        PlatformFlingScrollFriction = ViewConfiguration.getScrollFriction();
        double k = Math.log(0.78d) / Math.log(0.9d);
        DecelerationRate = k;
        DecelMinusOne = k - 1.0d;
    }
}
