/*
 * Unregisters the given listener from ValueAnimator so it stops hearing duration scale changes.
 */
package app.garravan.reverb.nativeui;

import android.animation.ValueAnimator;
import garravan.ui.components.LinearDurationScaleListenerApi33$$ExternalSyntheticLambda2;

public abstract class LinearDurationScaleListenerApi33$$ExternalSyntheticApiModelOutline1 {
  public static void m(LinearDurationScaleListenerApi33$$ExternalSyntheticLambda2 listener) {
    ValueAnimator.unregisterDurationScaleChangeListener(listener);
  }
}
