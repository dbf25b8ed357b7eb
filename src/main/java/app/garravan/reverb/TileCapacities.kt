/*
 * Holds a tile's whole-second maximum alongside optional looping and one-shot durations.
 */
package app.garravan.reverb

import android.content.Context

internal data class TileCapacities(
    val maximumSeconds: Int,
    val loopingSeconds: Double?,
    val oneShotSeconds: Double?,
)

/**
 * The longest quick save one output can hold in the configured format (1 s to one day), and how
 * many seconds each enabled buffer holds at its configured size; null for a disabled buffer.
 */
internal fun readTileCapacities(context: Context): TileCapacities {
    val sampleRate = RecorderPreferences.getConfiguredSampleRate(context)
    val channelCount = RecorderPreferences.getConfiguredChannelMode(context).channelCount
    val sampleFormat = RecorderPreferences.getConfiguredPcmSampleFormat(context)
    val maximum = RecorderPreferences.exportDurationLimitExactSeconds(
        sampleRate, channelCount, ExportCodec.PCM_16, RecorderPreferences.getConfiguredOutputFormat(context), sampleFormat,
    ).toInt().coerceIn(1, 86400)
    val bytesPerSecond = RecorderPreferences.bytesPerSecond(sampleRate, channelCount, sampleFormat).toDouble()
    val buffers = RecorderPreferences.getConfiguredBufferAvailability(context)
    return TileCapacities(
        maximum,
        RecorderPreferences.currentRetentionSizeBytes(context).takeIf { buffers.loopingEnabled }?.div(bytesPerSecond),
        RecorderPreferences.currentOneShotRetentionSizeBytes(context).takeIf { buffers.oneShotEnabled }?.div(bytesPerSecond),
    )
}
