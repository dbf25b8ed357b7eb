/*
 * Window focus listener that cancels the calibration controller, passing false, each time the
 * window loses focus. Gaining focus does nothing.
 */
package app.garravan.reverb;

import android.view.ViewTreeObserver;

public final class NativeSettingsCalibrationBinding$$ExternalSyntheticLambda0 implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final NativeSettingsCalibrationBinding binding;

    public NativeSettingsCalibrationBinding$$ExternalSyntheticLambda0(NativeSettingsCalibrationBinding nativeSettingsCalibrationBinding) {
        this.binding = nativeSettingsCalibrationBinding;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            return;
        }
        this.binding.controller.cancel(false);
    }
}
