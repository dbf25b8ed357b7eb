/*
 * Decides whether a calibration may proceed and what to tag it with: it returns the current edit
 * revision paired with 0, or null when there is no draft, the screen is closed, hidden, off page 2
 * or not idle, the gate is disabled, or either input differs.
 */
package app.garravan.reverb

internal class SilenceCalibrationMatcher(
    private val owner: NativeOnboardingScreenOwner
) : (SilenceGateConfig, SilenceCalibrationInput) -> Pair<Long?, Int>? {
    override fun invoke(
        configuration: SilenceGateConfig,
        input: SilenceCalibrationInput
    ): Pair<Long?, Int>? {
        val settings = owner.draft ?: return null
        if (
            owner.closed ||
            !owner.showingOnboarding ||
            owner.visiblePage != 2 ||
            owner.finishState != OnboardingFinishState.IDLE ||
            !configuration.enabled ||
            settings.silenceConfig.copy(settings.skipSilence) !=
            configuration ||
            owner.configuration?.input != input
        ) return null
        return owner.editRevision to 0
    }
}
