/*
 * Serves two calibration callbacks, and classId picks which one runs. Branch 0 checks that a
 * calibration request still matches the live onboarding state and, if it does, returns the current
 * editRevision; otherwise it returns null. Branch 1 stores a finished calibration's config and
 * encoded histogram in the draft and then publishes.
 */
package app.garravan.reverb

internal class OnboardingCalibrationLambda(
    private val owner: NativeOnboardingScreenOwner,
    private val classId: Byte
) : (SilenceGateConfig, Any?) -> Any? {
    override fun invoke(config: SilenceGateConfig, data: Any?): Any? {
        return when (classId.toInt()) {
            0 -> {
                val input = data as SilenceCalibrationInput
                val draft = owner.draft
                // The config matches only if it equals the draft's silenceConfig with enabled
                // replaced by skipSilence. So after the gate or skip silence changes, a request
                // made earlier gets null.
                if (
                    !owner.closed &&
                    owner.showingOnboarding &&
                    owner.visiblePage == 2 &&
                    owner.finishState == OnboardingFinishState.IDLE &&
                    draft != null &&
                    config.enabled &&
                    draft.silenceConfig.copy(enabled = draft.skipSilence) == config &&
                    owner.configuration?.input == input
                ) {
                    Pair(owner.editRevision, 0)
                } else {
                    null
                }
            }
            else -> {
                val histogram = data as SilenceCalibrationHistogram
                owner.draft?.let { draft ->
                    draft.silenceConfig = config
                    draft.silenceHistogram = encodeSilenceCalibrationHistogram(histogram)
                    // A null configuration stays null; otherwise a copy is made with
                    // silenceCalibrated set to true.
                    owner.configuration = owner.configuration?.copy(silenceValid = true)
                    owner.editRevision += 1L
                    owner.publish()
                }
                // Without a draft nothing is stored, but Unit is still returned.
                Unit
            }
        }
    }
}
