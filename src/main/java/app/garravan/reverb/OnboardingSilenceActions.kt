/*
 * Routes silence-gate edits and calibration requests from the settings UI to the onboarding owner
 * and its calibration controller.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.SettingsSilenceActions

private class OnboardingSilenceActions(
    private val owner: NativeOnboardingScreenOwner,
) : SettingsSilenceActions {
    override fun configChanged(config: SilenceGateConfig) {
        // Edits apply only on page index 2 of an open, visible onboarding that has not started
        // finishing; otherwise they are dropped.
        if (owner.visiblePage != 2 || owner.closed || !owner.showingOnboarding ||
            owner.finishState != OnboardingFinishState.IDLE
        ) {
            return
        }
        val active = owner.draft ?: return
        if (owner.calibrationBinding.controller.running) owner.calibrationBinding.controller.cancel(released = false)
        active.silenceConfig = config
        active.skipSilence = config.enabled
        // Marks silence settings valid and bumps the edit revision before publishing.
        owner.configuration = owner.configuration?.copy(silenceValid = true)
        owner.editRevision++
        owner.publish()
    }

    override fun calibrate() = owner.beginCalibration(held = false)

    /**
     * True only if calibration is running in held mode after the request, so false when it did not
     * start or started unheld.
     */
    override fun beginHeld(): Boolean {
        owner.beginCalibration(held = true)
        return owner.calibrationBinding.controller.running && owner.calibrationBinding.controller.holding
    }

    override fun finishHeld() = owner.calibrationBinding.controller.finishHeld()

    override fun completeTap() = owner.calibrationBinding.controller.completeTap()

    override fun cancel() = owner.calibrationBinding.controller.cancel(released = false)
}
