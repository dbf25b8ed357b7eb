package app.garravan.reverb

/** Audio settings committed by onboarding as one value set. */
internal data class OnboardingAudioCommit(
    val outputFormat: ExportFormat,
    val silenceConfig: SilenceGateConfig,
    val flacCompression: Int,
    val silenceHistogram: String?,
)
