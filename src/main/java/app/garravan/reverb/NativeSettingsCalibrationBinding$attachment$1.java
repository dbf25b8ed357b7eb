/*
 * Ties the calibration binding to its view's window attachment. Attaching calls observeAttachment.
 * Detaching cancels the controller, passing false, and then removes the focus listener.
 */
package app.garravan.reverb;

import android.view.View;

public final class NativeSettingsCalibrationBinding$attachment$1 implements View.OnAttachStateChangeListener {
    public final NativeSettingsCalibrationBinding binding;

    public NativeSettingsCalibrationBinding$attachment$1(NativeSettingsCalibrationBinding nativeSettingsCalibrationBinding) {
        this.binding = nativeSettingsCalibrationBinding;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        this.binding.observeAttachment();
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        this.binding.controller.cancel(false);
        this.binding.removeFocusListener();
    }
}
