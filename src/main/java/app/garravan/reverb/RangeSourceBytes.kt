/*
 * Produces interleaved 16-bit PCM for a time range at the given output rate. It converts the range
 * to output frames and adds 2 ms of margin on each side. Under the snapshot lease's lock it
 * selects the covering segments, widened by one on each side, and hands them to
 * RangeSegmentWriter. Empty or reversed ranges, or a lease without segments, return null.
 */
package app.garravan.reverb

import java.io.ByteArrayOutputStream
import kotlin.math.roundToLong

internal class RangeSourceBytes(
    private val startSeconds: Double,
    private val endSeconds: Double,
    private val sampleRate: Int,
    private val channelCount: Int,
    private val snapshot: ReverbService.TimelineSnapshot,
    private val lowerBound: Double,
    private val upperBound: Double,
) : () -> ByteArray? {
    override fun invoke(): ByteArray? {
        val outputRate = sampleRate.toDouble()
        val startFrame = (startSeconds * outputRate).roundToLong()
        val endFrame = (endSeconds * outputRate).roundToLong()
        if (endFrame <= startFrame) return null
        val frameBytes = pcm16FrameBytes(channelCount)
        // Exact arithmetic throws ArithmeticException instead of wrapping on oversized ranges.
        val frameCount = Math.toIntExact(endFrame - startFrame)
        val output = ByteArrayOutputStream(Math.multiplyExact(frameCount, frameBytes))
        val cleanup = RecordingReadCleanup()
        val neededStart = startSeconds - 0.002
        val neededEnd = endSeconds + 0.002
        val writeSegments = RangeSegmentWriter(
            startFrame = startFrame,
            endFrame = endFrame,
            outputRate = sampleRate,
            lowerBound = lowerBound,
            upperBound = upperBound,
            frameBytes = frameBytes,
            channelCount = channelCount,
            cleanup = cleanup,
            output = output,
        )
        val lease = snapshot.lease
        // The closed check and the segment read share one critical section on the lease.
        val written = synchronized(lease) {
            check(!lease.closedLease) { "RangeLease is closed" }
            // The negated comparison also rejects NaN bounds.
            if (lease.segments.isNotEmpty() && !(neededEnd <= neededStart)) {
                // Widens the lease window by one segment on each side.
                val firstIndex = (lease.segmentIndexAt(neededStart, null) - 1).coerceAtLeast(0)
                val lastIndex = (lease.segmentIndexAt(neededEnd, null) + 1)
                    .coerceAtMost(lease.segments.size - 1)
                writeSegments(lease.segments.subList(firstIndex, lastIndex + 1))
            } else {
                null
            }
        }
        return written
    }
}
