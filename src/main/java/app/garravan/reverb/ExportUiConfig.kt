/*
 * The export settings the range editor renders against and exports with: the buffered audio's
 * rate, channels and sample format, and the configured output format and codec. It is read again
 * on every bind, so the editor always shows the current preferences.
 */
package app.garravan.reverb

import android.content.Context

data class ExportUiConfig(
    val sampleRate: Int,
    val channelCount: Int,
    val codec: ExportCodec,
    val format: ExportFormat,
    val sampleFormat: PcmSampleFormat,
)

/** The capture service records in the configured format, so the preferences describe its buffers. */
internal fun currentExportConfig(context: Context, service: ReverbService?): ExportUiConfig =
    ExportUiConfig(
        sampleRate = RecorderPreferences.getConfiguredSampleRate(context),
        channelCount = RecorderPreferences.getConfiguredChannelMode(context).channelCount,
        codec = ExportCodec.PCM_16,
        format = RecorderPreferences.getConfiguredOutputFormat(context),
        sampleFormat = RecorderPreferences.getConfiguredPcmSampleFormat(context),
    )
