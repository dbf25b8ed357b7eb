/*
 * Loads persisted settings on the IO dispatcher, reconciles them with the device's current input
 * routes and eligible modes, and offers the result to the settings draft as its hydration
 * baseline. The attempt closure runs one such pass and succeeds only when the draft reports
 * APPLIED. The loop below repeats it with backoff until it succeeds or the draft no longer needs
 * hydration. A pass writes owner.routes before owner.audioOptions, which reads it.
 */
package app.garravan.reverb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun restartHydrationEffectNext(owner: NativeSettingsOwner) {
    val draft = owner.draft
    // Returns true only for APPLIED. The loader lambda captures malformedSilence so it can be
    // compared after hydrate returns.
    val attempt: suspend () -> Boolean = {
        var malformedSilence: DurablePreferenceValueSnapshot? = null
        val hydration = draft.hydrate(
            {
                val configuration = withContext(Dispatchers.IO) { owner.persistence.load() }
                malformedSilence = configuration.malformedSilence
                // Kept on the owner so the audio options built at the end of this pass use the
                // same route list.
                val inputRouteModes = RecorderPreferences.supportedInputRouteModes(owner.context).also { owner.routes = it }
                // A non-positive snapshot rate falls back to the default, so 0 becomes 48_000.
                val sampleRate = owner.snapshot.sampleRate.takeIf { it > 0 } ?: 48_000
                val eligibleModes = AudioSourceMode.eligibleModes
                val silence = configuration.silence
                val retention = configuration.retention
                // Clamped before narrowing so out-of-range Long seconds saturate instead of
                // wrapping: -5 gives 0, and 3_000_000_000 gives 2_147_483_647.
                val oneShotRetentionTime = retention.oneShotSeconds.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                val loopingRetentionTime = retention.loopingSeconds.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                // A stored route the device no longer offers falls back to the first available one.
                val storedSnapshot = SettingsSnapshot(
                    configuration.themeMode,
                    retention.mode,
                    oneShotRetentionTime,
                    retention.oneShotSizeBytes,
                    loopingRetentionTime,
                    retention.loopingSizeBytes,
                    configuration.format,
                    ExportCodec.PCM_16,
                    configuration.sampleFormat,
                    configuration.source,
                    configuration.channelMode,
                    configuration.route.takeIf { it in inputRouteModes } ?: inputRouteModes.first(),
                    configuration.sampleRate,
                    configuration.exportTreeUri?.toString(),
                    configuration.flacCompression,
                    configuration.quickSaveEnabled,
                    configuration.quickSaveSeconds,
                    encodeSilenceGate(silence.config),
                    configuration.silenceHistogram,
                    configuration.autoStartAfterRestart,
                    configuration.wakeLockEnabled,
                )
                val draftSnapshot = resolveNativeSettingsRestoredDraft(
                    SettingsUiDraft(
                        storedSnapshot,
                        formatRetentionTimeInput(oneShotRetentionTime),
                        formatRetentionSizeBytes(retention.oneShotSizeBytes),
                        formatRetentionTimeInput(loopingRetentionTime),
                        formatRetentionSizeBytes(retention.loopingSizeBytes),
                    ),
                    inputRouteModes,
                    eligibleModes,
                    sampleRate,
                ).snapshot
                // The text fields are rebuilt from the resolved snapshot so they show the values
                // the resolver settled on, not the stored ones.
                val restoredDraft = SettingsUiDraft(
                    draftSnapshot,
                    formatRetentionTimeInput(draftSnapshot.oneShotRetentionTime),
                    formatRetentionSizeBytes(draftSnapshot.oneShotRetentionSizeBytes),
                    formatRetentionTimeInput(draftSnapshot.loopingRetentionTime),
                    formatRetentionSizeBytes(draftSnapshot.loopingRetentionSizeBytes),
                )
                owner.audioOptions = nativeSettingsAudioOptions(draftSnapshot, owner.routes)
                SettingsDraftBaseline(restoredDraft, silence.raw)
            },
            ResolveHydratedDraft(owner),
        )
        if (hydration == SettingsDraftHydrationResult.APPLIED) {
            // Feedback appears only for a newly seen malformed value. Finding the same one again
            // stays silent.
            if (malformedSilence != null && malformedSilence != owner.malformedSilence) {
                owner.feedback(R.string.silence_invalid_settings, null)
            }
            // Recorded even when null, which clears an earlier malformed value once a pass finds
            // none.
            owner.malformedSilence = malformedSilence
            owner.refreshBattery()
        }
        hydration == SettingsDraftHydrationResult.APPLIED
    }
    if (!draft.needsHydration) return
    var retentionInvalid = false
    var retryDelayMillis = 500L
    // Captured before each attempt. An unchanged revision after a failure means no edit arrived in
    // the meantime.
    var observedEditRevision = draft.state.editRevision
    var result = runDurableUiAttempt(attempt)
    // Back off while the draft stays unchanged; a new edit restarts from the base delay.
    while (true) {
        if (result.succeeded) return
        if (draft.state.editRevision == observedEditRevision) {
            // The failure feedback is sent once per call, not on every retry.
            if (!retentionInvalid) {
                retentionInvalid = true
                owner.feedback(R.string.recorder_state_persist_failed, result.failure)
            }
            delay(retryDelayMillis)
            // Delays run 500, 1000, 2000, 4000, 8000, 16000 ms, then 30000 ms from then on,
            // because 32000 is capped.
            retryDelayMillis = (retryDelayMillis * 2).coerceAtMost(30_000L)
        } else {
            // An edit changed the draft, so retry at once and reset to the base delay.
            if (!draft.needsHydration) return
            retryDelayMillis = 500L
        }
        // Checked again because the draft may no longer need hydration after the delay.
        if (!draft.needsHydration) return
        observedEditRevision = draft.state.editRevision
        result = runDurableUiAttempt(attempt)
    }
}
