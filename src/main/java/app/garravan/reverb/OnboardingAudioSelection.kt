package app.garravan.reverb

/** Audio settings selected during onboarding. */
internal data class OnboardingAudioSelection(
    val outputCompressionEnabled: Boolean,
    val skipSilenceEnabled: Boolean,
    val flacCompression: Int?,
    val silenceConfig: SilenceGateConfig?,
    val silenceHistogram: String?,
)
