/*
 * Holds one immutable snapshot of the audio settings: each current value sits next to its list of
 * options, plus the choices whose menus are open.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.AudioSourceMode
import app.garravan.reverb.ChannelMode
import app.garravan.reverb.InputRouteMode
import app.garravan.reverb.PcmSampleFormat

/**
 * Its expanded field is overridden by SettingsAudioChoicesSection on every bind.
 */
internal data class SettingsAudioChoicesState(
    val channel: ChannelMode,
    val channels: List<ChannelMode>,
    val sampleFormat: PcmSampleFormat,
    val sampleFormats: List<PcmSampleFormat>,
    val sampleRate: Int,
    val sampleRates: List<Int>,
    val source: AudioSourceMode,
    val sources: List<AudioSourceMode>,
    val route: InputRouteMode,
    val routes: List<InputRouteMode>,
    val expanded: Set<SettingsAudioChoice>,
)
