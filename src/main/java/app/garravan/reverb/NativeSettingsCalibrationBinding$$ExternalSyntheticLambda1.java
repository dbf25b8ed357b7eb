/*
 * Lifecycle observer that cancels the calibration controller, passing false, when its owner
 * pauses, stops or is destroyed. Other events are ignored. Because each of those three events
 * calls cancel, a pause followed by a stop cancels twice.
 */
package app.garravan.reverb;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class NativeSettingsCalibrationBinding$$ExternalSyntheticLambda1 implements LifecycleEventObserver {
    public final NativeSettingsCalibrationBinding binding;

    public NativeSettingsCalibrationBinding$$ExternalSyntheticLambda1(NativeSettingsCalibrationBinding nativeSettingsCalibrationBinding) {
        this.binding = nativeSettingsCalibrationBinding;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        if (event != Lifecycle.Event.ON_PAUSE && event != Lifecycle.Event.ON_STOP && event != Lifecycle.Event.ON_DESTROY) {
            return;
        }
        this.binding.controller.cancel(false);
    }
}
