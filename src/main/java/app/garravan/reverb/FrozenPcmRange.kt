/*
 * Reads a frozen list of stored PCM segments and streams them to a consumer, converted to a
 * requested rate, channel count and sample format. Segments are grouped into continuous runs,
 * meaning back-to-back chunks of one format. Each run goes to PcmStreamNormalizer in a single
 * call. A shared TargetFrameAccumulator turns each run's source frames into a running total of
 * target frames, and a run's output length is the growth of that total. When maxFrames is bounded,
 * a first pass over the same runs measures the total so that only the last maxFrames target frames
 * are emitted.
 */
package app.garravan.reverb

data class FrozenPcmRange(
    val segments: List<PersistentAudioChunkStore.Segment>,
    val leadingContext: List<PersistentAudioChunkStore.Segment>,
    val trailingContext: List<PersistentAudioChunkStore.Segment>,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val durationSeconds: Double,
) {
    fun readNormalized(
        targetSampleRate: Int,
        targetChannelCount: Int,
        targetSampleFormat: PcmSampleFormat,
        maxFrames: Long,
        maxBytes: Int = 64 * 1024,
        finalChunk: Boolean = true,
        consumer: PersistentAudioChunkStore.Consumer,
    ): PersistentAudioChunkStore.ReadResult {
        // Only mono or stereo targets are accepted, and both rate and frame limit must be
        // non-negative or positive as checked.
        require(targetSampleRate > 0 && targetChannelCount in 1..2)
        require(maxFrames >= 0)
        checkPcmConversionNotInterrupted()
        val targetFrameBytes = targetSampleFormat.bytesPerSample * targetChannelCount
        // maxBytes must fit at least one whole target frame and never exceed 65,536 bytes.
        require(targetFrameBytes <= maxBytes && maxBytes <= 65_536)
        if (maxFrames == 0L) return PersistentAudioChunkStore.ReadResult(0, 0.0)

        var targetFramesToSkip = 0L
        // This pre-pass groups runs exactly as the main loop does, so the final boundary equals
        // the total target frames the main loop will produce.
        if (maxFrames != Long.MAX_VALUE) {
            val preflightTarget = TargetFrameAccumulator(targetSampleRate)
            var targetFrameBoundary = 0L
            var index = 0
            while (index < segments.size) {
                checkPcmConversionNotInterrupted()
                var end = index + 1
                var totalFrames = segments[index].frameCount
                while (end < segments.size &&
                    segmentsAreContinuous(segments[end - 1], segments[end])
                ) {
                    // Checks for interruption every 256 segments, so long continuous chains stay
                    // cancellable.
                    if ((end and 255) == 0) checkPcmConversionNotInterrupted()
                    // addExact throws on overflow instead of wrapping the frame total.
                    totalFrames = Math.addExact(totalFrames, segments[end].frameCount)
                    end++
                }
                targetFrameBoundary = preflightTarget.feed(
                    segments[index].record.sampleRate,
                    totalFrames,
                )
                index = end
            }
            // The emitted window is the tail. For example, 1000 total target frames with maxFrames
            // 300 gives a skip of 700.
            targetFramesToSkip = (targetFrameBoundary - maxFrames).coerceAtLeast(0L)
        }

        val targetAccumulator = TargetFrameAccumulator(targetSampleRate)
        var consumed = 0L
        var sourceSeconds = 0.0
        var previousTargetBoundary = 0L
        var continuousRunIndex = 0
        val recordingReadCleanup = RecordingReadCleanup()
        while (continuousRunIndex < segments.size) {
            checkPcmConversionNotInterrupted()
            var continuousRunEnd = continuousRunIndex + 1
            var continuousRunFrames = segments[continuousRunIndex].frameCount
            while (continuousRunEnd < segments.size &&
                segmentsAreContinuous(
                    segments[continuousRunEnd - 1],
                    segments[continuousRunEnd],
                )
            ) {
                if ((continuousRunEnd and 255) == 0) checkPcmConversionNotInterrupted()
                continuousRunFrames = Math.addExact(
                    continuousRunFrames,
                    segments[continuousRunEnd].frameCount,
                )
                continuousRunEnd++
            }
            val continuousRunSampleRate = segments[continuousRunIndex].record.sampleRate
            sourceSeconds += continuousRunFrames.toDouble() / continuousRunSampleRate
            val currentTargetBoundary = targetAccumulator.feed(
                continuousRunSampleRate,
                continuousRunFrames,
            )
            // The accumulator's result is used as a cumulative boundary, so a run's length is the
            // difference from the previous boundary, and rounding is carried across runs.
            val outputFrames = currentTargetBoundary - previousTargetBoundary
            // Whole runs no longer than the remaining skip are dropped. With skip 700 and runs of
            // 400 and 600, the first run is dropped, the skip falls to 300, and the second run
            // starts at frame 300 and emits 300 frames.
            if (outputFrames > 0 && targetFramesToSkip < outputFrames) {
                consumed += PcmStreamNormalizer.normalize(
                    segments = segments.subList(continuousRunIndex, continuousRunEnd),
                    toFrame = outputFrames,
                    fromFrame = targetFramesToSkip,
                    channels = targetChannelCount,
                    sampleFormat = targetSampleFormat,
                    bufferBytes = maxBytes,
                    consumer = consumer,
                    leadingContext = if (continuousRunIndex == 0) leadingContext else emptyList(),
                    trailingContext = if (continuousRunEnd == segments.size) trailingContext else emptyList(),
                    useContext = finalChunk,
                    cleanup = recordingReadCleanup,
                )
                // Once a run has absorbed the skip, every later run is emitted from its start.
                targetFramesToSkip = 0
            } else {
                targetFramesToSkip =
                    (targetFramesToSkip - outputFrames).coerceAtLeast(0L)
            }
            previousTargetBoundary = currentTargetBoundary
            continuousRunIndex = continuousRunEnd
        }
        return PersistentAudioChunkStore.ReadResult(
            consumed,
            if (maxFrames == Long.MAX_VALUE) {
                sourceSeconds
            } else {
                consumed / targetFrameBytes.toDouble() / targetSampleRate.toDouble()
            },
        )
    }

    private companion object {
        /**
         * Two segments join a run only if the next record directly follows by id, has the same
         * format, starts at frame 0, and the previous segment reached the end of its payload.
         */
        fun segmentsAreContinuous(
            previous: PersistentAudioChunkStore.Segment,
            next: PersistentAudioChunkStore.Segment,
        ): Boolean {
            val record = next.record
            return next.continuesPreviousChunkAtAcquire &&
                record.id == previous.record.id + 1 &&
                record.sampleRate == previous.record.sampleRate &&
                record.channelCount == previous.record.channelCount &&
                record.sampleFormat == previous.record.sampleFormat &&
                next.startFrame == 0L &&
                previous.startFrame + previous.frameCount ==
                previous.payloadBytesAtAcquire / previous.record.frameBytes
        }
    }
}
