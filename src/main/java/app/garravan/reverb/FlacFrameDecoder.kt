/*
 * FLAC frame limits from the format specification: a block holds at most 65535 samples per
 * channel, and a stream has at most 8 channels, so one block decodes to at most MaxPcmBytes of
 * 16-bit PCM.
 */
package app.garravan.reverb

internal object FlacFrameDecoder {
    const val MaxBlockSize = 65535
    const val MaxPcmBytes = MaxBlockSize * 8 * 2
}
