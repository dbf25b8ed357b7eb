/*
 * Builds a fresh calibration binding from the owner's activity, scope, decor view and lifecycle,
 * with a matcher and saver bound to the same owner and the owner's publish as its update callback.
 */
package app.garravan.reverb

internal class CalibrationBindingFactory(
    private val owner: NativeOnboardingScreenOwner
) : () -> NativeSettingsCalibrationBinding {
    override operator fun invoke(): NativeSettingsCalibrationBinding = NativeSettingsCalibrationBinding(
        owner.activity,
        owner.scope,
        owner.activity.window.decorView,
        owner.activity.lifecycleRegistry,
        SilenceCalibrationMatcher(owner),
        SilenceCalibrationSaver(owner),
        owner::publish
    )
}
