/*
 * Builds the audio choices for native settings and uses them to repair a restored draft. The
 * restore function builds the options first, then keeps each stored choice only if it is among
 * them, otherwise taking a default or the first option.
 */
package app.garravan.reverb

internal fun nativeSettingsAudioOptions(
    snapshot: SettingsSnapshot,
    routes: List<InputRouteMode>,
    sources: List<AudioSourceMode> = AudioSourceMode.eligibleModes,
    fallbackRate: Int = 48000
): NativeSettingsAudioOptions {
    // A non-positive stored rate counts as unset; 0 with the default fallback gives 48000.
    val sampleRate = snapshot.sampleRate.takeIf { it > 0 } ?: fallbackRate
    // The chosen rate is prepended to the standard rates and preferred, so an uncommon stored rate
    // still appears.
    return NativeSettingsAudioOptions(
        routes = routes,
        sources = sources,
        channels = ChannelMode.entries,
        rates = RecorderPreferences.orderSampleRatesByPreference(
            listOf(sampleRate).filter { it > 0 } + RecorderPreferences.STANDARD_SAMPLE_RATES,
            preferredRate = sampleRate
        )
    )
}

internal fun resolveNativeSettingsRestoredDraft(
    draft: SettingsUiDraft,
    routes: List<InputRouteMode>,
    sources: List<AudioSourceMode> = AudioSourceMode.eligibleModes,
    fallbackRate: Int
): SettingsUiDraft {
    val snapshot = draft.snapshot
    val options = nativeSettingsAudioOptions(snapshot, routes, sources, fallbackRate)
    // This matches the rate the options builder prepended to options.rates.
    val sampleRate = snapshot.sampleRate.takeIf { it > 0 } ?: fallbackRate
    // A null format or route gets a fixed default, and the silence gate is decoded then
    // re-encoded.
    return draft.copy(
        snapshot = snapshot.copy(
            format = snapshot.format ?: ExportFormat.WAV,
            route = snapshot.route ?: InputRouteMode.AUTO,
            source = snapshot.source?.takeIf { it in options.sources } ?: options.sources.first(),
            channelMode = options.channels.firstOrNull { it == snapshot.channelMode } ?: options.channels.first(),
            sampleRate = if (sampleRate in options.rates) sampleRate else options.rates.first(),
            silenceGate = encodeSilenceGate(decodeSilenceGate(snapshot.silenceGate))
        )
    )
}
