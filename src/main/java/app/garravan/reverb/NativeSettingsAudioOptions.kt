/*
 * Groups the audio choices on offer: input routes, sources, channel enum entries and sample rates.
 */
package app.garravan.reverb

import kotlin.enums.EnumEntries

data class NativeSettingsAudioOptions(
    val routes: List<AudioInputRoute>,
    val sources: List<AudioSource>,
    val channels: EnumEntries<*>,
    val rates: List<RecordingSampleRate>,
)
