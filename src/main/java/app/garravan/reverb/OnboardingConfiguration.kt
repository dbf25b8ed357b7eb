package app.garravan.reverb

/** Configuration gathered by onboarding: buffers, audio selection and silence calibration input. */
internal data class OnboardingConfiguration(
    val buffers: ConfiguredBufferAvailability,
    val audio: OnboardingAudioSelection,
    val compressionAvailable: Boolean,
    val silenceValid: Boolean,
    val input: SilenceCalibrationInput?,
)
