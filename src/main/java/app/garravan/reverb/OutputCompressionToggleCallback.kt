/*
 * Writes the output-compression toggle into the draft under the same open-and-idle guards as the
 * other toggles, cancelling a running calibration first.
 */
package app.garravan.reverb

private class OutputCompressionToggleCallback(
    private val owner: NativeOnboardingScreenOwner,
) : (Any?) -> Unit {
    override operator fun invoke(value: Any?) {
        val p1 = value as Boolean
        // Turning compression on is refused unless the configuration reports it available, and a
        // null configuration counts as unavailable; turning it off skips this check.
        if (
    p1 &&
    owner.configuration?.compressionAvailable != true
) return
if (
    !owner.closed &&
    owner.showingOnboarding &&
    owner.finishState == OnboardingFinishState.IDLE
) {
    owner.draft?.let { settings ->
        if (owner.calibrationBinding.controller.running) {
            owner.calibrationBinding.controller.cancel(clearResult = false)
        }
        settings.outputCompression = p1
        owner.editRevision += 1L
        owner.publish()
    }
}
    }
}
