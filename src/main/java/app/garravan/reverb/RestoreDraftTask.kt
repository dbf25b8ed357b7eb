/*
 * Reads the stored configuration, maps it into a settings snapshot and resolves it against the
 * supported routes, eligible source modes and a reference sample rate. It returns a baseline that
 * pairs the normalized draft with the raw stored silence data. Along the way it writes the owner's
 * routes and audio options, and the options are built from the same route list that was just
 * stored.
 */
package app.garravan.reverb

internal class RestoreDraftTask(private val owner: NativeSettingsOwner) {
    suspend fun run(): SettingsDraftBaseline {
            val loadedConfiguration = owner.persistence.readStoredConfiguration()
            val restoredRoutes = RecorderPreferences.supportedInputRouteModes(owner.context)
            // Routes are stored on the owner first, and the audio options set at the end are built
            // from this same list.
            owner.routes = restoredRoutes
            // The owner's current rate is the reference, and 48000 is used when it is zero or
            // negative. For example, 0 gives 48000.
            val restoredRateReference = owner.snapshot.sampleRate.takeIf { it > 0 } ?: 48_000
            val persisted = loadedConfiguration.silence
            // Retention seconds are clamped into Int range, so 3000000000 becomes 2147483647 and
            // -5 becomes 0. The looping format is always PCM_16 whatever was stored, and an empty
            // supported-route list makes the route fallback throw.
            val persistedSnapshot = loadedConfiguration.let { configuration ->
                val retention = configuration.retention
                SettingsSnapshot(
                    themeMode = configuration.themeMode,
                    oneShotRetentionMode = retention.mode,
                    oneShotRetentionTime = retention.oneShotSeconds.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
                    oneShotRetentionSizeBytes = retention.oneShotSizeBytes,
                    loopingRetentionTime = retention.loopingSeconds.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
                    loopingRetentionSizeBytes = retention.loopingSizeBytes,
                    oneShotFormat = configuration.format,
                    loopingFormat = ExportCodec.PCM_16,
                    loopingSampleFormat = configuration.sampleFormat,
                    loopingSource = configuration.source,
                    loopingChannelMode = configuration.channelMode,
                    // Fall back to the first supported route when the stored one is unavailable.
                    loopingInputRouteMode = configuration.route.takeIf { it in restoredRoutes }
                        ?: restoredRoutes.first(),
                    sampleRate = configuration.sampleRate,
                    exportTreeUri = configuration.exportTreeUri?.toString(),
                    wakeLockEnabled = configuration.wakeLockEnabled,
                    flacCompressionLevel = configuration.flacCompression,
                    quickSaveEnabled = configuration.quickSaveEnabled,
                    quickSaveSeconds = configuration.quickSaveSeconds,
                    encodedSilenceGateConfiguration = encodeSilenceGate(persisted.config),
                    persistedSilenceClassifierHistogram = configuration.silenceHistogram
                )
            }
            // The candidate's input texts come from the persisted values, and resolution may still
            // change the snapshot they describe.
            val restoredDraft = resolveNativeSettingsRestoredDraft(
                candidate = SettingsUiDraft(
                    snapshot = persistedSnapshot,
                    oneShotRetentionTimeInput = formatRetentionTimeInput(persistedSnapshot.oneShotRetentionTime),
                    oneShotRetentionSizeInput = formatRetentionSizeBytes(persistedSnapshot.oneShotRetentionSizeBytes),
                    loopingRetentionTimeInput = formatRetentionTimeInput(persistedSnapshot.loopingRetentionTime),
                    loopingRetentionSizeInput = formatRetentionSizeBytes(persistedSnapshot.loopingRetentionSizeBytes)
                ),
                supportedRoutes = restoredRoutes,
                modeCandidates = AudioSourceMode.eligibleModes,
                rateCandidates = restoredRateReference
            )
            val restoredSnapshot = restoredDraft.snapshot
            // Input texts are rebuilt from the resolved snapshot so they match any value that
            // resolution changed.
            val normalizedDraft = SettingsUiDraft(
                snapshot = restoredSnapshot,
                oneShotRetentionTimeInput = formatRetentionTimeInput(restoredSnapshot.oneShotRetentionTime),
                oneShotRetentionSizeInput = formatRetentionSizeBytes(restoredSnapshot.oneShotRetentionSizeBytes),
                loopingRetentionTimeInput = formatRetentionTimeInput(restoredSnapshot.loopingRetentionTime),
                loopingRetentionSizeInput = formatRetentionSizeBytes(restoredSnapshot.loopingRetentionSizeBytes)
            )
            // The baseline keeps the raw persisted silence data, not the gate configuration
            // re-encoded into the snapshot.
            val baseline = SettingsDraftBaseline(
                normalizedDraft,
                persisted.raw
            )
            // Audio options follow the resolved snapshot and the routes stored above.
            owner.audioOptions = nativeSettingsAudioOptions(restoredSnapshot, owner.routes)
            return baseline
    }
}
