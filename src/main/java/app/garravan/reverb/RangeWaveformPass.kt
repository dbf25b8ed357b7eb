/*
 * The two passes a progressive waveform is built in: a quick coarse pass, then the detail pass.
 * A pass reads a recording (WAV or FLAC) and publishes one peak level (0..1) per bucket.
 */
package app.garravan.reverb

import java.nio.channels.FileChannel
import kotlin.math.abs

enum class RangeWaveformPass(val bucketCount: Int) {
    COARSE(96),
    DETAIL(512);

    /**
     * Publishes each bucket's level in order as (index, level); publish answers false to stop
     * early. Each bucket's peak is read from at most its first 4096 frames, so long recordings
     * stay quick.
     */
    fun read(channel: FileChannel, cleanup: RecordingReadCleanup, publish: Function2<*, *, *>) {
        @Suppress("UNCHECKED_CAST")
        val emit = publish as (Int, Float) -> Boolean
        val flac = if (channel.channelHasFlac()) FlacPcmDecoder(channel, cleanup) else null
        try {
            val layout = flac?.info?.pcmLayout ?: channel.readWavPcmLayout()
            val frames = layout.frameCount
            val format = if (flac != null) PcmSampleFormat.PCM_16 else layout.sampleFormat
            val frameBytes = layout.channelCount * format.bytesPerSample
            for (bucket in 0 until bucketCount) {
                checkPcmConversionNotInterrupted()
                val first = frames * bucket / bucketCount
                val count = minOf(frames * (bucket + 1) / bucketCount - first, 4096L).toInt()
                var peak = 0f
                if (count > 0) {
                    val bytes = flac?.range(count, first) ?: ByteArray(count * frameBytes).also {
                        channel.requireReadAt(layout.dataOffsetBytes + first * frameBytes, it, it.size)
                    }
                    var offset = 0
                    while (offset < bytes.size) {
                        peak = maxOf(peak, abs(PcmNormalizer.decodeSample(bytes, offset, format)))
                        offset += format.bytesPerSample
                    }
                }
                if (!emit(bucket, peak.coerceIn(0f, 1f))) return
            }
        } finally {
            flac?.close()
        }
    }
}
