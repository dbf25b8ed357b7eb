/*
 * Fills output frames startFrame until endFrame from captured segments. Runs of segments that
 * continue each other in the same format are grouped, and each group's timeline span is mapped to
 * output frames. Each segment is trimmed to the source frames needed plus the resampler margin,
 * then streamed through PcmStreamNormalizer into the shared output. offset tracks the next output
 * frame, must advance without gaps, and must end at endFrame.
 */
package app.garravan.reverb

import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.ulp

internal class RangeSegmentWriter(
    private val startFrame: Long,
    private val endFrame: Long,
    private val outputRate: Int,
    private val lowerBound: Double,
    private val upperBound: Double,
    private val frameBytes: Int,
    private val channelCount: Int,
    private val cleanup: RecordingReadCleanup,
    private val output: ByteArrayOutputStream,
) : (List<PersistentAudioChunkStore.Segment>) -> ByteArray? {
    override fun invoke(segments: List<PersistentAudioChunkStore.Segment>): ByteArray? {
        var offset = startFrame
        var index = 0
        while (index < segments.size && offset < endFrame) {
            checkPcmConversionNotInterrupted()
            var end = index + 1
            while (end < segments.size) {
                val previous = segments[end - 1]
                val segment = segments[end]
                // A run breaks on a continuity break, a non-consecutive id, a format change, a
                // nonzero start, or a previous segment that stops short of its payload as
                // acquired.
                if (
                    !segment.continuesPreviousChunkAtAcquire ||
                    segment.record.id != previous.record.id + 1 ||
                    previous.record.sampleRate != segment.record.sampleRate ||
                    previous.record.channelCount != segment.record.channelCount ||
                    previous.record.sampleFormat != segment.record.sampleFormat ||
                    segment.startFrame != 0L ||
                    previous.startFrame + previous.frameCount !=
                    previous.payloadBytesAtAcquire / previous.record.frameBytes
                ) {
                    break
                }
                end += 1
            }
            val first = segments[index]
            val sourceRate = first.record.sampleRate
            val outputUpper = segments[end - 1].timelineEndSeconds
            val finalFullOutputFrame = firstFullShuttleFrame(outputUpper, outputRate)
            val incomingOutputFrame = firstFullShuttleFrame(
                first.timelineStartSeconds,
                outputRate,
            )
            val rangeEndFrame = min(endFrame, finalFullOutputFrame)
            val rangeStartFrame = max(offset, incomingOutputFrame)
            // Groups ending before offset or starting after endFrame are skipped without moving
            // offset.
            if (rangeStartFrame < rangeEndFrame) {
                // A group starting after offset would leave missing output frames, so this throws
                // IllegalStateException.
                check(rangeStartFrame == offset) {
                    "Captured shuttle range has a frame gap"
                }
                val outputRateHz = outputRate.toDouble()
                val sourceRateHz = sourceRate.toDouble()
                val ratio = sourceRateHz / outputRateHz
                // The margin is the resampler radius plus one source frame, in seconds: radius 8
                // at 48000 Hz gives 9 / 48000 s.
                val margin = (max(pcmResamplingRadius(ratio), 1) + 1) / sourceRateHz
                val rangeStart = rangeStartFrame / outputRateHz
                val normalizationStart = max(lowerBound, rangeStart - margin)
                val normalizationEnd = min(upperBound, rangeEndFrame / outputRateHz + margin)
                val grains = ArrayList<PersistentAudioChunkStore.Segment>()
                var sourceStart = 0.0
                while (index < end) {
                    val grain = segments[index]
                    val grainStart = grain.timelineStartSeconds
                    // Start and stop are relative to the grain's own timeline start.
                    val start = max(0.0, normalizationStart - grainStart)
                    val stop = min(normalizationEnd, grain.timelineEndSeconds) - grainStart
                    if (!(stop <= start)) {
                        val startSourceFrames = start * sourceRateHz
                        // The two-ulp nudge counts a value just under an integer as that integer
                        // before flooring.
                        val firstSourceFrame =
                            floor(startSourceFrames.ulp * 2.0 + startSourceFrames).toLong()
                                .coerceIn(0L, grain.frameCount)
                        val endSourceFrame = firstFullShuttleFrame(stop, sourceRate)
                            .coerceIn(firstSourceFrame, grain.frameCount)
                        if (endSourceFrame != firstSourceFrame) {
                            if (grains.isEmpty()) {
                                // Timeline time of the first admitted source frame, which anchors
                                // the output phase.
                                sourceStart = firstSourceFrame / sourceRateHz + grainStart
                            }
                            grains.add(
                                grain.copy(
                                    startFrame = grain.startFrame + firstSourceFrame,
                                    frameCount = endSourceFrame - firstSourceFrame,
                                )
                            )
                        }
                    }
                    index += 1
                }
                check(grains.isNotEmpty()) { "Captured shuttle range has no admitted PCM support" }
                // The first output frame's position in source frames past sourceStart: rangeStart
                // 1.0 and sourceStart 0.9998 at 48000 Hz give 9.6.
                var phaseOut = (rangeStart - sourceStart) * sourceRateHz
                // Snaps a near-integral phase to the exact frame when no resampling is needed.
                if (ratio == 1.0 && abs(phaseOut - phaseOut.roundToLong()) < 1e-5) {
                    phaseOut = phaseOut.roundToLong().toDouble()
                }
                val frameCount = rangeEndFrame - rangeStartFrame
                PcmStreamNormalizer.normalize(
                    segments = grains,
                    toFrame = frameCount,
                    fromFrame = 0L,
                    channels = channelCount,
                    sampleFormat = PcmSampleFormat.PCM_16,
                    bufferBytes = min(
                        frameCount,
                        (65_536 / frameBytes).toLong()
                    ).toInt() * frameBytes,
                    consumer = StreamConsumer(output),
                    useContext = false,
                    cleanup = cleanup,
                    grid = PcmStreamNormalizer.OutputGrid(ratio, phaseOut),
                )
                index = end
                offset = rangeEndFrame
                continue
            }
            index = end
        }
        // Throws IllegalStateException if the segments ran out before endFrame.
        check(offset == endFrame) { "Captured shuttle source does not cover the admitted output" }
        return output.toByteArray()
    }
}
