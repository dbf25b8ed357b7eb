package app.garravan.reverb

/**
 * Builds a fresh calibration binding wired to this owner's activity, scope and window; matching,
 * saving and rendering all go back through the same owner.
 */
private class CalibrationBindingFactory(
    private val owner: NativeOnboardingScreenOwner
) : () -> NativeSettingsCalibrationBinding {
    override operator fun invoke(): NativeSettingsCalibrationBinding = NativeSettingsCalibrationBinding(
        activity = owner.activity,
        scope = owner.scope,
        root = owner.activity.window.decorView,
        hostLifecycle = owner.activity.lifecycleRegistry,
        evaluateSession = SilenceCalibrationMatcher(owner),
        save = SilenceCalibrationSaver(owner),
        render = owner::publish
    )
}
