/*
 * Loads the stored buffer flags and audio settings for the onboarding screen on the IO dispatcher,
 * retrying with backoff until one load succeeds. It then merges any restored draft over the loaded
 * values, builds the editable draft and the original-audio snapshot, and publishes. The loop stops
 * early once onboarding is no longer shown or a configuration is already set.
 */
package app.garravan.reverb

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun NativeOnboardingScreenOwner.loadOnboardingConfiguration() {
    // The delay doubles after each failed attempt and is capped at 30 s: 500, 1000, 2000, 4000,
    // 8000, 16000, then 30000 ms.
    var retryDelayMilliseconds = 500L
    // The error message is posted once per call, however many attempts fail.
    var loadFailureReported = false
    while (showingOnboarding && configuration == null) {
        val loaded = try {
            withContext(Dispatchers.IO) {
                withRetentionPersistenceLock {
                    val buffers =
                        RecorderBufferPreferences.getBufferConfiguration(appContext)
                    val audio = onboardingAudioPreferencesLoad(appContext)
                    OnboardingConfiguration(
                        buffers.oneShotEnabled, buffers.loopingEnabled, audio
                    )
                }
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that cancelling the coroutine ends the loop rather than
            // turning into a retry.
            throw exception
        } catch (exception: Exception) {
            null
        }
        if (loaded == null) {
            if (!loadFailureReported) {
                AppFeedbackCenter.post(
                    activity.getString(R.string.recorder_state_persist_failed),
                    FeedbackTone.ERROR
                )
                loadFailureReported = true
            }
            delay(retryDelayMilliseconds)
            retryDelayMilliseconds =
                (retryDelayMilliseconds * 2).coerceAtMost(30_000L)
            continue
        }
        // Onboarding may have closed while the load ran, so the result is dropped without being
        // stored.
        if (!showingOnboarding) return
        configuration = loaded
        val restored = restoredDraft
        val loadedBuffers = loaded.buffers
        val loadedAudio = loaded.audio
        // Level, curve and histogram are only restored from drafts written by the current editor version.
        val audioEditorVersionRestored =
            restored != null && restored.getInt("audio_editor_version") == 1
        // Keys prefixed with "original_" in the restored draft override the loaded values, so the
        // snapshot used for a later restore matches the session that was interrupted.
        val initialAudio = loadedAudio.copy(
            outputCompressionEnabled = NativeOnboardingDraft.restoreValue(
                restored, "original_compression", loadedAudio.outputCompressionEnabled
            ),
            skipSilenceEnabled = NativeOnboardingDraft.restoreValue(
                restored, "original_silence", loadedAudio.skipSilenceEnabled
            ),
            silenceLevelDb = NativeOnboardingDraft.restoreLevel(
                audioEditorVersionRestored, restored, loadedAudio, "original_level"
            ),
            silenceCurve = NativeOnboardingDraft.restoreCurve(
                audioEditorVersionRestored, restored, loadedAudio, "original_curve"
            ),
            silenceHistogram = if (
                audioEditorVersionRestored && restored != null &&
                restored.containsKey("original_histogram")
            ) {
                // When the key exists but its string does not decode, the histogram becomes null
                // rather than falling back to the loaded one.
                restored.getString("original_histogram")?.takeIf {
                    decodeSilenceCalibrationHistogram(it) != null
                }
            } else {
                loadedAudio.silenceHistogram
            }
        )
        draft = NativeOnboardingDraft().apply {
            // The default turns one-shot on when neither buffer is stored as enabled, so the draft
            // starts with a buffer. For example, loaded flags false and false give oneShot true
            // and looping false.
            oneShotEnabled = NativeOnboardingDraft.restoreValue(
                restored, "one_shot", loadedBuffers.oneShotEnabled || !loadedBuffers.loopingEnabled
            )
            loopingEnabled = NativeOnboardingDraft.restoreValue(
                restored, "looping", loadedBuffers.loopingEnabled
            )
            outputCompression = NativeOnboardingDraft.restoreValue(
                restored, "compression", loadedAudio.outputCompressionEnabled
            )
            skipSilence = NativeOnboardingDraft.restoreValue(
                restored, "silence", loadedAudio.skipSilenceEnabled
            )
            compressionLevel = NativeOnboardingDraft.restoreLevel(
                audioEditorVersionRestored, restored, loadedAudio, "level"
            )
            silenceConfig = NativeOnboardingDraft.restoreCurve(
                audioEditorVersionRestored, restored, loadedAudio, "curve"
            )
            silenceHistogram = if (
                audioEditorVersionRestored && restored != null &&
                restored.containsKey("histogram")
            ) {
                restored.getString("histogram")?.takeIf {
                    decodeSilenceCalibrationHistogram(it) != null
                }
            } else {
                loadedAudio.silenceHistogram
            }
            originalAudio = initialAudio
        }
        // The state is published before the permission prompt is scheduled, and return ends the
        // loop after this first successful load.
        publish()
        schedulePermissionPrompt()
        return
    }
}
