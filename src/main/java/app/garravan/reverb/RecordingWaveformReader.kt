/*
 * Reads a run of PCM frames from an open file channel into the caller's byte array, finding them
 * by the WAV layout's data offset and frame size.
 */
package app.garravan.reverb

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlin.jvm.internal.Ref

private class RecordingWaveformReader(
    private val buffer: Ref.ObjectRef<ByteBuffer?>,
    private val channel: FileChannel,
    private val layout: WavPcmLayout
) : (Long, Int, ByteArray) -> Unit {
    override fun invoke(frameIndex: Long, frameCount: Int, samples: ByteArray) {
        // The wrapper is built on the first call and kept in the shared ref, so every later call
        // reads into that first array.
        val byteBuffer = buffer.element ?: ByteBuffer.wrap(samples).also { buffer.element = it }
        // For example, frame 10 with 4-byte frames and a 44-byte data offset starts at byte 84.
        val offset = layout.dataOffsetBytes + frameIndex * layout.frameBytes
        val byteCount = frameCount * layout.frameBytes
        requireReadAt(channel, offset, byteBuffer, byteCount)
    }
}
