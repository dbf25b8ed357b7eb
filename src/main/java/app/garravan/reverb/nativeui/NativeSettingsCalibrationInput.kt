/*
 * Allows calibration input only while content permits input and the view's source node is not
 * hidden.
 */
package app.garravan.reverb.nativeui

internal class NativeSettingsCalibrationInput(
    private val binding: NativeSettingsAccessibilityBinding,
    private val view: SettingsCalibrationProgressView,
) : () -> Boolean {
    override operator fun invoke(): Boolean =
        binding.content.inputAllowed && !binding.sourceNode(view).hidden
}
