/*
 * Reads the system animator duration scale for a context. It returns 0 when animators are off and
 * 1 when the value can't be read or can't be used.
 */
package garravan.ui.components;

import android.animation.ValueAnimator;
import android.content.Context;

import garravan.ui.graphics.Matrix;

public final class NativeViewAnimatorScale {
    public boolean denied;
    public final Context context;
    public Float target;

    public NativeViewAnimatorScale(Context context) {
        this.context = context;
    }

    public final float read() {
        float fCachedAnimatorDurationScale;
        if (!ValueAnimator.areAnimatorsEnabled()) {
            return 0.0f;
        }
        // A SecurityException sets denied for good, so later calls return 1 without trying the
        // read again.
        if (this.denied) {
            return 1.0f;
        }
        try {
            fCachedAnimatorDurationScale = Matrix.readCachedAnimatorDurationScale(this.context);
        } catch (SecurityException unused) {
            this.denied = true;
            fCachedAnimatorDurationScale = 1.0f;
        }
        // Infinite, NaN and negative scales fall back to 1.
        return (Math.abs(fCachedAnimatorDurationScale) <= Float.MAX_VALUE && fCachedAnimatorDurationScale >= 0.0f) ? fCachedAnimatorDurationScale : 1.0f;
    }
}
