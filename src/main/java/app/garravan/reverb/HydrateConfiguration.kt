/*
 * Retries loading the onboarding configuration on the IO dispatcher until one arrives or
 * onboarding stops showing. It then merges the loaded buffer and audio settings with any restored
 * draft into a new NativeOnboardingDraft. The loop reads the owner's showingOnboarding and
 * configuration on each pass, so changing either elsewhere ends retries after the current attempt
 * or wait. On success, configuration and draft are assigned before publish() and
 * schedulePermissionPrompt() run, so both see the merged state.
 */
package app.garravan.reverb

import android.os.Bundle
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Loads the onboarding configuration while onboarding is shown and no
 * configuration has been loaded yet.  A failure keeps the owner in
 * onboarding, publishes a visible diagnostic, and retries with a bounded
 * backoff for as long as onboarding remains shown.
 */
internal suspend fun NativeOnboardingScreenOwner.hydrateConfiguration() {
    // Backoff starts at 500 ms and doubles after each failed attempt up to a cap: 500, 1000, 2000,
    // 4000, 8000, 16000, then 30000 for every later wait.
    var delayMs = 500L
    var reportedFailure = false
    // A configuration that is already present skips loading entirely; the condition is checked
    // again only after each delay.
    while (showingOnboarding && configuration == null) {
        var failure: Exception? = null
        val loaded = try {
            withContext(Dispatchers.IO) {
                loadOnboardingConfiguration()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other exception leads to a retry, and failure is kept for the diagnostic
            // message.
            failure = error
            null
        }
        if (loaded != null) {
            // Publish only while this setup session is still on screen.
            if (showingOnboarding) {
                // Setting configuration first makes the loop condition false for any later check.
                configuration = loaded
                val restoredDraft = this.restoredDraft
                val buffers = loaded.buffers
                val audio = loaded.audio
                var silenceHistogram = audio.silenceHistogram
                val outputCompressionEnabled = audio.outputCompressionEnabled
                // Level, curve and histogram are only restored from drafts of the current audio editor version.
                val currentEditorDraft = restoredDraft != null && restoredDraft.getInt("audio_editor_version") == 1
                // The third argument is the fallback given to restoreValue; it is true when the
                // configuration enables one-shot or disables looping, e.g. oneShotEnabled=false
                // and loopingEnabled=false still gives true.
                val oneShot = restoreValue(
                    restoredDraft,
                    "one_shot",
                    buffers.oneShotEnabled || !buffers.loopingEnabled
                )
                val looping = restoreValue(restoredDraft, "looping", buffers.loopingEnabled)
                val skipSilenceEnabled = audio.skipSilenceEnabled
                // Values under the original_ keys build originalAudio, while the unprefixed keys
                // below feed the draft's editable fields; both are read from the same
                // restoredDraft.
                val originalSelection = audio.copy(
                    outputCompressionEnabled = restoreValue(
                        restoredDraft,
                        "original_compression",
                        outputCompressionEnabled
                    ),
                    skipSilenceEnabled = restoreValue(restoredDraft, "original_silence", skipSilenceEnabled)
                )
                val originalLevel = restoreLevel(currentEditorDraft, restoredDraft, audio, "original_level")
                val originalCurve = restoreCurve(currentEditorDraft, restoredDraft, audio, "original_curve")
                // A stored original histogram is kept only if decodeSilenceCalibrationHistogram
                // accepts it; a present but undecodable entry yields null instead of falling back
                // to the configuration's histogram.
                val originalHistogram =
                    if (currentEditorDraft && restoredDraft != null && restoredDraft.containsKey("original_histogram")) {
                        restoredDraft.getString("original_histogram")
                            ?.takeIf { decodeSilenceCalibrationHistogram(it) != null }
                    } else {
                        silenceHistogram
                    }
                val originalAudio = originalSelection.copy(
                    originalSelection.outputCompressionEnabled,
                    originalSelection.skipSilenceEnabled,
                    originalLevel,
                    originalCurve,
                    originalHistogram
                )
                val outputCompression = restoreValue(restoredDraft, "compression", outputCompressionEnabled)
                val skipSilence = restoreValue(restoredDraft, "silence", skipSilenceEnabled)
                val compressionLevel = restoreLevel(currentEditorDraft, restoredDraft, audio, "level")
                val silenceConfig = restoreCurve(currentEditorDraft, restoredDraft, audio, "curve")
                // Same rule as the original histogram: without the key the configuration's
                // histogram remains, and an undecodable stored string makes it null.
                if (currentEditorDraft && restoredDraft != null && restoredDraft.containsKey("histogram")) {
                    silenceHistogram = restoredDraft.getString("histogram")
                        ?.takeIf { decodeSilenceCalibrationHistogram(it) != null }
                }
                val restored = NativeOnboardingDraft(originalAudio)
                restored.oneShotEnabled = oneShot
                restored.loopingEnabled = looping
                restored.outputCompression = outputCompression
                restored.skipSilence = skipSilence
                restored.compressionLevel = compressionLevel
                restored.silenceConfig = silenceConfig
                restored.silenceHistogram = silenceHistogram
                restored.originalAudio = originalAudio
                // The draft is replaced as a whole, so no field of an earlier draft survives this
                // load.
                draft = restored
                publish()
                schedulePermissionPrompt()
            }
            // Returns after any successful load, even when onboarding was hidden meanwhile and
            // nothing was published.
            return
        }
        if (!reportedFailure) {
            // Only the first failure is reported; later attempts retry silently.
            AppFeedbackCenter.post(
                app.garravan.reverb.actionableErrorMessage(
                    activity,
                    activity.getString(R.string.recorder_state_persist_failed),
                    failure
                ),
                FeedbackTone.ERROR
            )
            reportedFailure = true
        }
        // delay is cancellable, so cancelling the coroutine during a wait also ends the retries.
        delay(delayMs)
        delayMs = (delayMs * 2).coerceAtMost(30000L)
    }
}

/** A saved draft flag under key, or fallback when there is no saved draft or no such key. */
private fun restoreValue(saved: Bundle?, key: String, fallback: Boolean): Boolean =
    if (saved != null && saved.containsKey(key)) saved.getBoolean(key) else fallback

/**
 * A saved FLAC level under key from a draft of the current editor version, when it is a valid
 * level; otherwise the loaded level, or 5 when none is stored.
 */
private fun restoreLevel(currentEditorDraft: Boolean, saved: Bundle?, audio: OnboardingAudioSelection, key: String): Int =
    saved?.takeIf { currentEditorDraft && it.containsKey(key) }?.getInt(key)?.takeIf(::validFlacCompression)
        ?: audio.flacCompression ?: 5

/**
 * A saved silence curve under key from a draft of the current editor version, when it decodes;
 * otherwise the loaded curve, or a default curve enabled as the loaded skip-silence choice.
 */
private fun restoreCurve(currentEditorDraft: Boolean, saved: Bundle?, audio: OnboardingAudioSelection, key: String): SilenceGateConfig =
    saved?.takeIf { currentEditorDraft && it.containsKey(key) }
        ?.let { runCatching { decodeSilenceGate(it.getString(key)) }.getOrNull() }
        ?: audio.silenceConfig ?: SilenceGateConfig(enabled = audio.skipSilenceEnabled)
