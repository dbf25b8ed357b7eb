/*
 * Settings audio options over a list of export formats, and a saved draft resolved against them:
 * unset format and route become WAV and AUTO, a source, channel mode or rate missing from the
 * options becomes the first option, and the codec is cleared.
 */
package app.garravan.reverb

fun nativeSettingsAudioOptions(
    snapshot: SettingsSnapshot,
    formats: List<ExportFormat>,
    sources: List<AudioSourceMode> = AudioSourceMode.eligibleModes,
    fallbackSampleRate: Int = 48000
): NativeSettingsAudioOptions {
    // A non-positive snapshot rate means unset and falls back to the caller's rate, which is
    // listed ahead of the standard rates before preference ordering.
    val preferredRate = snapshot.sampleRate.takeIf { it > 0 } ?: fallbackSampleRate
    val rates = buildList {
        if (preferredRate > 0) add(preferredRate)
        addAll(RecorderPreferences.STANDARD_SAMPLE_RATES)
    }
    val orderedRates = RecorderPreferences.orderSampleRatesByPreference(rates, preferredRate)
    return NativeSettingsAudioOptions(formats, sources, ChannelMode.entries, orderedRates)
}

/**
 * Fills unset format and route with WAV and AUTO, and replaces any source, channel mode or rate
 * missing from the options with the first option. sources must not be empty, because first()
 * throws on an empty list. The codec is always cleared.
 */
fun resolveNativeSettingsRestoredDraft(
    draft: SettingsUiDraft,
    formats: List<ExportFormat>,
    sources: List<AudioSourceMode> = AudioSourceMode.eligibleModes,
    fallbackSampleRate: Int
): SettingsUiDraft {
    val snapshot = draft.snapshot
    val options = nativeSettingsAudioOptions(snapshot, formats, sources, fallbackSampleRate)
    val rates = options.rates
    val channels = options.channels
    val availableSources = options.sources
    val requestedRate = snapshot.sampleRate.takeIf { it > 0 } ?: fallbackSampleRate
    val format = snapshot.format ?: ExportFormat.WAV
    val route = snapshot.route ?: InputRouteMode.AUTO
    val source = snapshot.source?.takeIf { it in availableSources } ?: availableSources.first()
    val channelMode = snapshot.channelMode?.takeIf { it in channels } ?: channels.first()
    val sampleRate = requestedRate.takeIf { it in rates } ?: rates.first()
    return draft.copy(
        snapshot = snapshot.copy(
            format = format,
            codec = null,
            source = source,
            channelMode = channelMode,
            route = route,
            sampleRate = sampleRate,
            silenceGate = encodeSilenceGate(decodeSilenceGate(snapshot.silenceGate))
        )
    )
}
