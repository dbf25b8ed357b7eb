/*
 * Writes the looping toggle into the draft when onboarding is showing, open and idle, after
 * cancelling any running calibration but keeping its result, then bumps the edit revision and
 * publishes.
 */
package app.garravan.reverb

private class LoopingToggleCallback(
    private val owner: NativeOnboardingScreenOwner,
) : (Any?) -> Unit {
    override operator fun invoke(value: Any?) {
        val p1 = value as Boolean
        if (
    !owner.closed &&
    owner.showingOnboarding &&
    owner.finishState == OnboardingFinishState.IDLE
) {
    owner.draft?.let { settings ->
        if (owner.calibrationBinding.controller.running) {
            owner.calibrationBinding.controller.cancel(clearResult = false)
        }
        settings.loopingEnabled = p1
        owner.editRevision += 1L
        owner.publish()
    }
}
    }
}
