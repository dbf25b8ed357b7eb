/*
 * Stores a finished calibration into the draft, replacing the gate config and encoded histogram,
 * dropping the raw histogram cache, then bumping the revision and publishing; without a draft it
 * does nothing.
 */
package app.garravan.reverb

internal class SilenceCalibrationSaver(
    private val owner: NativeOnboardingScreenOwner
) : (SilenceGateConfig, SilenceCalibrationHistogram) -> Unit {
    override fun invoke(
        configuration: SilenceGateConfig,
        histogram: SilenceCalibrationHistogram
    ) {
        owner.draft?.let { settings ->
            settings.silenceConfig = configuration
            settings.silenceHistogram = encodeSilenceCalibrationHistogram(histogram)
            owner.histogramRaw = null
            owner.editRevision += 1L
            owner.publish()
        }
    }
}
