/*
 * Holds the user's in-progress onboarding audio choices, seeded from an original selection. It
 * keeps that original as a baseline, so when new defaults arrive only the fields the user has not
 * changed are replaced. selectedAudio packs the current values back into an
 * OnboardingAudioSelection.
 */
package app.garravan.reverb

internal class NativeOnboardingDraft(
    originalAudio: OnboardingAudioSelection,
) {
    var oneShotEnabled = false
    var loopingEnabled = false
    var outputCompression = originalAudio.outputCompressionEnabled
    /**
     * Falls back to level 5 when the original has no FLAC compression.
     */
    var compressionLevel = originalAudio.flacCompression?.toInt() ?: 5
    var skipSilence = originalAudio.skipSilenceEnabled
    /**
     * The enable flag is forced to match skipSilence, whether the config is copied or built fresh.
     */
    var silenceConfig = originalAudio.silenceConfig?.copy(
        enabled = skipSilence,
    ) ?: SilenceGateConfig(
        enabled = skipSilence,
    )
    var silenceHistogram = originalAudio.silenceHistogram
    /**
     * This is the baseline that refreshUntouchedAudio compares each field against.
     */
    var originalAudio = originalAudio

    /**
     * Enable is recomputed from skipSilence on every read, so changing skipSilence alone is
     * enough.
     */
    val selectedAudio: OnboardingAudioSelection
        get() = OnboardingAudioSelection(
            outputCompressionEnabled = outputCompression,
            skipSilenceEnabled = skipSilence,
            flacCompression = compressionLevel,
            silenceConfig = silenceConfig.copy(enabled = skipSilence),
            silenceHistogram = silenceHistogram,
        )

    /**
     * Replaces onboarding defaults only while the user has not diverged from
     * that original default.
     */
    fun refreshUntouchedAudio(next: OnboardingAudioSelection) {
        val old = originalAudio
        val outputUntouched = outputCompression == old.outputCompressionEnabled
        val skipUntouched = skipSilence == old.skipSilenceEnabled
        val compressionUntouched = compressionLevel == (old.flacCompression?.toInt() ?: 5)
        // Only the threshold points are compared, not the rest of the config.
        val thresholdUntouched = silenceConfig.points == old.silenceConfig?.points
        val histogramUntouched = silenceHistogram == old.silenceHistogram

        // Each field is decided on its own. For example, if only skipSilence was changed,
        // outputCompression takes the new value while skipSilence keeps the user's choice.
        if (outputUntouched) {
            outputCompression = next.outputCompressionEnabled
        }
        if (skipUntouched) {
            skipSilence = next.skipSilenceEnabled
        }
        if (compressionUntouched) {
            compressionLevel = next.flacCompression?.toInt() ?: 5
        }
        if (thresholdUntouched) {
            // A missing config in next becomes a disabled default.
            silenceConfig = next.silenceConfig ?: SilenceGateConfig(enabled = false)
        }
        if (histogramUntouched) {
            silenceHistogram = next.silenceHistogram
        }
        // The baseline moves forward only for untouched fields. For example, if the old skip value
        // was false and the user chose true, the baseline stays false, so that field still counts
        // as touched on the next refresh.
        originalAudio = OnboardingAudioSelection(
            outputCompressionEnabled = if (outputUntouched) next.outputCompressionEnabled else old.outputCompressionEnabled,
            skipSilenceEnabled = if (skipUntouched) next.skipSilenceEnabled else old.skipSilenceEnabled,
            flacCompression = if (compressionUntouched) next.flacCompression else old.flacCompression,
            silenceConfig = if (thresholdUntouched) next.silenceConfig else old.silenceConfig,
            silenceHistogram = if (histogramUntouched) next.silenceHistogram else old.silenceHistogram,
        )
    }
}
