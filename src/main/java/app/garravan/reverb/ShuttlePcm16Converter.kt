/*
 * Exposes interleaved little-endian 16-bit bytes as float samples through PcmFrameSamples.
 */
package app.garravan.reverb

/**
 * Reads 16-bit PCM samples in forward or reverse frame order, clamping the frame index to
 * the input. A reverse pass maps output frames back to their original PCM frame instead of
 * building a reversed buffer.
 */
internal class ShuttlePcm16Converter(
    private val input: ByteArray,
    private val inputFrames: Int,
    private val channelCount: Int,
    private val reverse: Boolean,
) : PcmFrameSamples {
    override fun sample(frame: Int, channel: Int): Float {
        // Out-of-range frames repeat the edge frame. inputFrames must be at least 1, or coerceIn
        // throws IllegalArgumentException. Reversed with 4 frames, frame 0 reads input frame 3.
        val sourceFrame = frame.coerceIn(0, inputFrames - 1)
        val inputFrame = if (reverse) inputFrames - 1 - sourceFrame else sourceFrame
        return readPcm16(input, inputFrame * channelCount + channel).toFloat()
    }
}
