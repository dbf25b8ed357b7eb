/*
 * Applies a FLAC compression level chosen on page 2 to the draft settings, but only when the level
 * is valid and onboarding is showing, open and idle.
 */
package app.garravan.reverb

private class CompressionLevelCallback(
    private val owner: NativeOnboardingScreenOwner,
) : (Any?) -> Unit {
    override operator fun invoke(value: Any?) {
        val p1 = value as Int
        if (
    owner.visiblePage != 2 ||
    !validFlacCompression(p1) ||
    owner.closed ||
    !owner.showingOnboarding ||
    owner.finishState != OnboardingFinishState.IDLE
) return
val settings = owner.draft ?: return
if (owner.calibrationBinding.controller.running) {
    owner.calibrationBinding.controller.cancel(clearResult = false)
}
settings.compressionLevel = p1
// Bumping editRevision changes the tag that SilenceCalibrationMatcher hands out, so calibrations
// started before this edit carry an older revision.
owner.editRevision += 1L
owner.publish()
    }
}
