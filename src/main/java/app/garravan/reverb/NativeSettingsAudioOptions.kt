/*
 * Groups the audio choices on offer: input routes, sources, channel enum entries and sample rates.
 */
package app.garravan.reverb

import kotlin.enums.EnumEntries

data class NativeSettingsAudioOptions(
    val routes: List<InputRouteMode>,
    val sources: List<AudioSourceMode>,
    val channels: EnumEntries<ChannelMode>,
    val rates: List<Int>,
)
