/*
 * Stores what "Get started" in onboarding chose. completeOnboardingPersisted writes, in one commit,
 * each audio choice that differs from the one onboarding opened with, and ONBOARDING_SHOWN, so
 * the next launch opens Home. After a failed commit AudioEffectPreferences.restore writes the
 * opening FLAC level, silence gate and histogram back, and OnboardingCompletePreferences marks
 * onboarding shown with the opening output format.
 */
package app.garravan.reverb

import android.content.Context

private const val SILENCE_HISTOGRAM = "SILENCE_CALIBRATION_HISTOGRAM"

private fun outputFormat(compressed: Boolean) = if (compressed) ExportFormat.FLAC else ExportFormat.WAV

internal fun completeOnboardingPersisted(
    context: Context,
    originalAudio: OnboardingAudioSelection,
    selectedAudio: OnboardingAudioSelection,
): Boolean = SilenceGatePreferences.withOnboardingTransaction(context) {
    val editor = RecorderPreferences.getRecorderPreferences(context).edit()
    if (selectedAudio.outputCompressionEnabled != originalAudio.outputCompressionEnabled) {
        editor.putInt(PrefKey.OUTPUT_FORMAT, outputFormat(selectedAudio.outputCompressionEnabled).storageCode)
    }
    selectedAudio.flacCompression?.takeIf { it != originalAudio.flacCompression }
        ?.let { editor.putInt(PrefKey.FLAC_COMPRESSION_LEVEL, it) }
    selectedAudio.silenceConfig?.takeIf { it != originalAudio.silenceConfig }
        ?.let { editor.putString(PrefKey.SILENCE_GATE, encodeSilenceGate(it)) }
    if (selectedAudio.silenceHistogram != originalAudio.silenceHistogram) {
        editor.putString(SILENCE_HISTOGRAM, selectedAudio.silenceHistogram)
    }
    editor.putBoolean(PrefKey.ONBOARDING_SHOWN, true).commit()
}

internal object AudioEffectPreferences {
    /** Writes back the FLAC level, silence gate and histogram of audio; a null level or gate is left as stored. */
    fun restore(context: Context, audio: OnboardingAudioSelection): Boolean =
        SilenceGatePreferences.withOnboardingTransaction(context) {
            val editor = RecorderPreferences.getRecorderPreferences(context).edit()
            audio.flacCompression?.let { editor.putInt(PrefKey.FLAC_COMPRESSION_LEVEL, it) }
            audio.silenceConfig?.let { editor.putString(PrefKey.SILENCE_GATE, encodeSilenceGate(it)) }
            editor.putString(SILENCE_HISTOGRAM, audio.silenceHistogram).commit()
        }
}

internal object OnboardingCompletePreferences {
    /** Stores the output format (FLAC when compressed) and that onboarding was shown. */
    fun markCompleted(context: Context, outputCompressionEnabled: Boolean): Boolean =
        RecorderPreferences.getRecorderPreferences(context).edit()
            .putInt(PrefKey.OUTPUT_FORMAT, outputFormat(outputCompressionEnabled).storageCode)
            .putBoolean(PrefKey.ONBOARDING_SHOWN, true)
            .commit()
}
