/*
 * Returns one channel's sample from decoded interleaved 16-bit FLAC data as a float in the signed
 * 16-bit range.
 */
package app.garravan.reverb

import kotlin.ranges.coerceIn

/**
 * Reads little-endian 16-bit samples from interleaved decoded FLAC frames.
 */
private class FlacPcmSamples(
    private val frameCount: Long,
    private val frameBytes: Int,
    private val input: ByteArray
) : PcmFrameSamples {
    override fun sample(frame: Int, channel: Int): Float {
        // Out-of-range frames clamp to the first or last frame, so frame -3 reads frame 0;
        // frameCount must be at least 1 or coerceIn throws.
        val sourceFrame = frame.coerceIn(0, frameCount.toInt() - 1)
        val source = sourceFrame * frameBytes + channel * 2
        val low = input[source].toInt() and 0xff
        val high = input[source + 1].toInt()
        // The low byte is masked to unsigned and the high byte keeps its sign, so bytes 0x00, 0x80
        // give -32768.
        return ((high shl 8) or low).toShort().toFloat()
    }
}

/** Samples of frames decoded FLAC frames of frameBytes each, for the rate converter. */
internal fun readFlacPcm16RangeConverter(frameBytes: Int, frames: Long, pcm: ByteArray): PcmFrameSamples =
    FlacPcmSamples(frames, frameBytes, pcm)
