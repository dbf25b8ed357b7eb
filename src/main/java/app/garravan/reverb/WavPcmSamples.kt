/*
 * Returns one channel's sample from raw WAV frame bytes, with decoding left to PcmNormalizer for
 * the layout's sample format.
 */
package app.garravan.reverb

import kotlin.ranges.coerceIn

private class WavPcmSamples(
    private val sourceFrames: Int,
    private val layout: WavPcmLayout,
    private val sourceBytes: ByteArray
) : PcmFrameSamples {
    override fun sample(frame: Int, channel: Int): Float {
        // Out-of-range frames clamp to the first or last frame; sourceFrames must be at least 1 or
        // coerceIn throws.
        val sourceFrame = frame.coerceIn(0, sourceFrames - 1)
        val frameOffset = sourceFrame * layout.frameBytes
        // Channels are clamped too, so with 2 channels of 2 bytes, channel 5 in frame 3 reads byte
        // 14.
        val byteOffset = frameOffset + channel.coerceIn(0, layout.channelCount - 1) *
            layout.sampleFormat.bytesPerSample
        return PcmNormalizer.decodeSample(sourceBytes, byteOffset, layout.sampleFormat)
    }
}

/** Samples of frames raw WAV frames in layout's format, for the rate converter. */
internal fun readWavPcm16RangeConverter(frames: Int, layout: WavPcmLayout, bytes: ByteArray): PcmFrameSamples =
    WavPcmSamples(frames, layout, bytes)
