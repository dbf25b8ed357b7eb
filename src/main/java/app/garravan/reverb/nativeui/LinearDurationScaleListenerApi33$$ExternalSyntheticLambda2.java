/*
 * Adapts a callback to ValueAnimator's duration scale listener, forwarding every scale change to
 * it.
 */
package app.garravan.reverb.nativeui;

import android.animation.ValueAnimator;

public final class LinearDurationScaleListenerApi33$$ExternalSyntheticLambda2 implements ValueAnimator.DurationScaleChangeListener {
    public final ReverbIndeterminateLinearProgressView$$ExternalSyntheticLambda1 f$0;

    public LinearDurationScaleListenerApi33$$ExternalSyntheticLambda2(ReverbIndeterminateLinearProgressView$$ExternalSyntheticLambda1 callback) {
        this.f$0 = callback;
    }

    @Override
    public final void onChanged(float scale) {
        this.f$0.invoke();
    }
}
