/*
 * Runs the callback whenever the animator duration scale changes, ignoring the new scale value.
 */
package garravan.ui.components;

import android.animation.ValueAnimator;

public final class LinearDurationScaleListenerApi33$$ExternalSyntheticLambda2 implements ValueAnimator.DurationScaleChangeListener {
    public final SheetRootLambda0 target;

    public LinearDurationScaleListenerApi33$$ExternalSyntheticLambda2(SheetRootLambda0 callback) {
        this.target = callback;
    }

    @Override
    public final void onChanged(float scale) {
        this.target.invoke();
    }
}
