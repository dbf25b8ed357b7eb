/*
 * Registers the given listener with ValueAnimator so it hears changes to the animator duration
 * scale.
 */
package app.garravan.reverb.nativeui;

import android.animation.ValueAnimator;
import garravan.ui.components.LinearDurationScaleListenerApi33$$ExternalSyntheticLambda2;

public abstract class LinearDurationScaleListenerApi33$$ExternalSyntheticApiModelOutline0 {
  public static void m(LinearDurationScaleListenerApi33$$ExternalSyntheticLambda2 listener) {
    ValueAnimator.registerDurationScaleChangeListener(listener);
  }
}
