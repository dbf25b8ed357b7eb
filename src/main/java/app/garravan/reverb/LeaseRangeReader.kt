/*
 * Wraps a normalized lease read of frames startFrame until endFrame as a no-argument function that
 * streams into the given output and returns the read's result.
 */
package app.garravan.reverb

import java.io.ByteArrayOutputStream

internal class LeaseRangeReader(
    private val lease: PersistentAudioChunkStore.RangeLease,
    private val startFrame: Int,
    private val endFrame: Int,
    private val output: ByteArrayOutputStream,
) : () -> Any? {
    override fun invoke(): Any? {
        val consumer = StreamConsumer(output)
        return lease.readNormalized(startFrame, endFrame, 65_536, consumer)
    }
}
