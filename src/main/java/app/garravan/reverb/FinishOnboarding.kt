/*
 * Saves the buffer choice and the onboarding audio selection under the retention persistence lock,
 * and reports success as a Boolean. If a write cannot be read back as expected, it stores the
 * originally saved audio instead. On success it asks the runtime to reload the committed settings.
 */
package app.garravan.reverb

import android.content.Context

private fun finishOnboarding(
    application: Context,
    oneShot: Boolean,
    looping: Boolean,
    originalAudio: OnboardingAudioSelection,
    selectedAudio: OnboardingAudioSelection
): Boolean {
    // The && short-circuits, so with both buffers off nothing is written and the result is false.
    // A write only counts when reading the configuration back equals the requested pair.
    val finished = (oneShot || looping) && withRetentionPersistenceLock {
        RecorderBufferPreferences.setBuffers(application, oneShot, looping)
        var writeSucceeded =
            RecorderBufferPreferences.getBufferConfiguration(application) == ConfiguredBufferAvailability(
                oneShot,
                looping
            ) &&
            completeOnboardingPersisted(
                application, originalAudio, selectedAudio
            )
        // The fallback keeps the one-shot flag that was actually stored and the requested looping
        // flag. It then restores the original audio and marks onboarding completed with the
        // original compression flag.
        if (!writeSucceeded) {
            val recordedOneShot =
                RecorderBufferPreferences.getBufferConfiguration(application).oneShotEnabled
            RecorderBufferPreferences.setBuffers(application, recordedOneShot, looping)
            writeSucceeded = RecorderBufferPreferences.getBufferConfiguration(application) ==
                ConfiguredBufferAvailability(recordedOneShot, looping) &&
                AudioEffectPreferences.restore(application, originalAudio) &&
                OnboardingCompletePreferences.markCompleted(
                    application, originalAudio.outputCompressionEnabled
                )
        }
        writeSucceeded
    }
    // A failed reload does not undo the finish. It only posts an error message, and runCatching
    // swallows any failure of that post too.
    if (finished) {
        try {
            startCommittedSettingsRuntimeReload(application)
        } catch (exception: Exception) {
            runCatching {
                AppFeedbackCenter.post(
                    application.getString(R.string.settings_apply_failed),
                    FeedbackTone.ERROR
                )
            }
        }
    }
    return finished
}
