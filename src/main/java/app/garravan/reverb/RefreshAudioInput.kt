/*
 * Reloads the onboarding audio configuration on the IO dispatcher under the retention persistence
 * lock, merges it into the live draft and settings, then publishes. The do-while loop repeats the
 * load while inputRefreshPending was set again during a pass, so a request arriving mid-load still
 * gets a pass. The finally block clears inputRefreshJob whether the loop ends normally or throws.
 */
package app.garravan.reverb

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun NativeOnboardingScreenOwner.refreshAudioInput() {
    try {
        // Runs again while another refresh was requested during the load.
        do {
            // Cleared before loading, so only a request made after this point triggers another
            // pass.
            inputRefreshPending = false
            try {
                val loaded = withContext(Dispatchers.IO) {
                    withRetentionPersistenceLock {
                        `OnboardingAudioPreferencesKt$$ExternalSyntheticLambda0`(appContext, 0.toByte())
                            .invoke() as OnboardingConfiguration
                    }
                }
                val currentDraft = configuration
                val currentSettings = draft
                // Loaded values are discarded if the screen closed or onboarding was hidden during
                // the load.
                if (!closed && showingOnboarding && currentDraft != null && currentSettings != null) {
                    val priorSelection = currentSettings.selectedAudio
                    currentSettings.refreshUntouchedAudio(loaded.audio)
                    val previous = currentDraft.input
                    configuration = currentDraft.copy(
                        audio = loaded.audio,
                        input = loaded.input,
                        silenceValid = loaded.silenceValid,
                        compressionAvailable = loaded.compressionAvailable,
                    )
                    // A changed input or selected audio makes any calibration stale, so its result
                    // is cleared.
                    if (previous != loaded.input || priorSelection != currentSettings.selectedAudio) {
                        editRevision++
                        calibrationBinding.controller.cancel(clearResult = true)
                    }
                    publish()
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                if (!closed && showingOnboarding) {
                    AppFeedbackCenter.post(
                        activity.getString(R.string.recorder_state_persist_failed),
                        FeedbackTone.ERROR,
                    )
                }
            }
        } while (inputRefreshPending && !closed && showingOnboarding)
    } finally {
        inputRefreshJob = null
    }
}
