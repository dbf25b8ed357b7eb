/*
 * Converts stored PCM segments into a requested output frame range, channel count and sample
 * format, streaming the result to a consumer in bounded batches. normalize either copies the
 * source bytes straight through when length and format already match, or resamples. To resample,
 * it widens the selection with neighbouring frames through sliceContext and ContextSegments, keeps
 * decoded frames in a ring buffer around each output position, and interpolates them. The class
 * also lazily creates two shared singletons under its own lock and maps stored codes and names to
 * enum entries. readSource checks a file's identity and digest around a caller-supplied read.
 */
package app.garravan.reverb

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import garravan.ui.scroll.NativeVerticalNestedHost
import garravan.ui.scroll.NativeVerticalScrollSource

class PcmStreamNormalizer : NativeVerticalNestedHost, SilenceGateOutput {
    /**
     * Maps output frame k to source position k * sourceStep + firstSourcePosition. When present,
     * normalize uses sourceStep as its resampling step instead of sourceFrames / toFrame, and
     * passthrough is allowed only for step 1.0 with first position 0.0.
     */
    data class OutputGrid(val sourceStep: Double, val firstSourcePosition: Double)

    // Selected segments widened by the leading and trailing context needed by the resampling kernel.
    class ContextSegments(
        val selected: List<PersistentAudioChunkStore.Segment>,
        val leading: List<PersistentAudioChunkStore.Segment>,
        val trailing: List<PersistentAudioChunkStore.Segment>,
        startShift: Long,
        endShift: Long,
    ) : AbstractList<PersistentAudioChunkStore.Segment>() {
        /**
         * Extends the first selected segment backwards by startShift frames by lowering startFrame
         * and raising frameCount. If it is the only selected segment, it also grows forward by
         * endShift. Example: startFrame 100, frameCount 50, startShift 4, endShift 2 gives
         * startFrame 96, frameCount 56.
         */
        val first: PersistentAudioChunkStore.Segment = with(selected.first()) {
            val shift = startShift + if (selected.size == 1) endShift else 0L
            if (shift == 0L) this else copy(startFrame = startFrame - startShift, frameCount = frameCount + shift)
        }
        /**
         * With several selected segments only the last one grows by endShift; with one, last is
         * the same object as first, which already carries both shifts.
         */
        val last: PersistentAudioChunkStore.Segment = if (selected.size == 1) {
            first
        } else {
            with(selected.last()) {
                if (endShift == 0L) this else copy(frameCount = frameCount + endShift)
            }
        }
        /**
         * addExact throws ArithmeticException on Int overflow instead of wrapping to a wrong size.
         */
        override val size = Math.addExact(Math.addExact(leading.size, selected.size), trailing.size)

        /**
         * Order is leading, then selected with its ends replaced by the widened copies, then
         * trailing. Example with 2 leading and 3 selected: index 2 gives first, 3 gives
         * selected[1], 4 gives last, 5 gives trailing[0].
         */
        override fun get(index: Int) = when {
            index < 0 || index >= size -> throw IndexOutOfBoundsException(index.toString())
            index - leading.size < 0 -> leading[index]
            index - leading.size == 0 -> first
            index - leading.size == selected.lastIndex -> last
            index - leading.size < selected.size -> selected[index - leading.size]
            else -> trailing[index - leading.size - selected.size]
        }
    }

    /**
     * Silence-gate callbacks do nothing; delivered audio bytes and gaps are ignored.
     */
    override fun audio(value: Int, time: Long, bytes: ByteArray) {}

    override fun gap() {}

    /**
     * Double-checked lazy creation: the unlocked read serves the common case, and the second read
     * under the lock stops two racing callers from each building an instance. The instance is
     * built from the application context, and the !! throws if that is null.
     */
    fun get(context: Context): DurableSaveCoordinator {
        val instance = DurableSaveCoordinator.instance
        if (instance != null) return instance
        synchronized(this) {
            return DurableSaveCoordinator.instance
                ?: DurableSaveCoordinator(context.applicationContext!!).also { DurableSaveCoordinator.instance = it }
        }
    }

    /**
     * Same double-checked pattern, but the caller's context is passed as given; the lock is this
     * object, shared with resetAfterCorruption.
     */
    fun getInstance(context: Context): RecordingDatabase {
        val instance = RecordingDatabase.instance
        if (instance != null) return instance
        synchronized(this) {
            return RecordingDatabase.instance
                ?: RecordingDatabase(context).also { RecordingDatabase.instance = it }
        }
    }

    /**
     * Every nested-scroll and fling hook returns 0f regardless of input.
     */
    override suspend fun postFling(consumed: Float, available: Float): Float = 0f

    override fun postScroll(consumed: Float, available: Float, source: NativeVerticalScrollSource): Float = 0f

    override suspend fun preFling(available: Float): Float = 0f

    override fun preScroll(available: Float, source: NativeVerticalScrollSource): Float = 0f

    /**
     * Under the same lock as getInstance, closes and clears the instance so the next getInstance
     * builds a fresh one; with no instance it returns at once.
     */
    internal fun resetAfterCorruption() {
        synchronized(this) {
            val instance = RecordingDatabase.instance ?: return
            instance.close()
            RecordingDatabase.instance = null
        }
    }

    companion object {
        /**
         * Each lookup returns the first entry that matches, or null for an unknown value; a null
         * name matches nothing because entry names are never null.
         */
        fun fromLegacyName(name: String?): RecordingStorageType? =
            RecordingStorageType.entries.firstOrNull { it.name == name }

        fun fromStorageCode(code: Int): RecordingStorageType? =
            RecordingStorageType.entries.firstOrNull { it.storageCode == code }

        /**
         * The Boolean storageCode is compared as 1 for true and 0 for false, so any code other
         * than 0 or 1 yields null.
         */
        fun fromStorageOrNull(code: Int): RetentionMode? =
            RetentionMode.entries.firstOrNull { (if (it.storageCode) 1 else 0) == code }

        /**
         * Numeric strings are matched only by storageCode and never against legacyWireName; only
         * non-numeric strings fall back to the legacy name.
         */
        fun fromWireValue(value: String): StagingOutputKind? {
            val code = value.toIntOrNull()
            return if (code != null) {
                StagingOutputKind.entries.firstOrNull { it.storageCode == code }
            } else {
                StagingOutputKind.entries.firstOrNull { it.legacyWireName == value }
            }
        }

        fun exportCodecFromStorageCode(code: Int): ExportCodec? =
            ExportCodec.entries.firstOrNull { it.storageCode == code }

        fun exportFormatFromStorageCode(code: Int): ExportFormat? =
            ExportFormat.entries.firstOrNull { it.storageCode == code }

        fun bufferSlotFromLegacyName(name: String?): ReverbService.BufferSlot? =
            ReverbService.BufferSlot.entries.firstOrNull { it.name == name }

        fun inputRouteModeFromStorageCode(code: Int): InputRouteMode? =
            InputRouteMode.entries.firstOrNull { (if (it.storageCode) 1 else 0) == code }

        fun sampleFormatFromStorageCode(code: Int): PcmSampleFormat? =
            PcmSampleFormat.entries.firstOrNull { it.storageCode == code }

        fun channelModeFromStorageCode(code: Int): ChannelMode? =
            ChannelMode.entries.firstOrNull { it.storageCode == code }

        fun bufferSlotFromStorageCode(code: Int): ReverbService.BufferSlot? =
            ReverbService.BufferSlot.entries.firstOrNull { (if (it.storageCode) 1 else 0) == code }

        /**
         * Returns the number of bytes handed to consumer. toFrame is the total output length and
         * fromFrame the first output frame to produce, so toFrame - fromFrame frames are written.
         * Context lists are used only when useContext is true.
         */
        fun normalize(segments: List<PersistentAudioChunkStore.Segment>, toFrame: Long, fromFrame: Long,
                      channels: Int, sampleFormat: PcmSampleFormat, bufferBytes: Int,
                      consumer: PersistentAudioChunkStore.Consumer,
                      leadingContext: List<PersistentAudioChunkStore.Segment> = emptyList(),
                      trailingContext: List<PersistentAudioChunkStore.Segment> = emptyList(),
                      useContext: Boolean, cleanup: RecordingReadCleanup, grid: OutputGrid? = null): Long {
            checkPcmConversionNotInterrupted()
            // Rejects empty input and ranges where fromFrame is negative or beyond toFrame.
            require(segments.isNotEmpty() && fromFrame in 0..toFrame)
            require(channels in 1..2)
            val outputFrameBytes = sampleFormat.bytesPerSample * channels
            // The buffer must hold at least one output frame and is capped at 65_536 bytes.
            require(outputFrameBytes <= bufferBytes && bufferBytes <= 65_536)
            // An empty range returns 0 without reading any segment.
            if (fromFrame == toFrame) return 0L
            val firstSegment = segments.first()
            val last = segments.last()
            // Input layout comes from the first segment and is applied to every segment's bytes.
            val inputChannels = firstSegment.record.channelCount
            val inputFormat = firstSegment.record.sampleFormat
            val inputFrameBytes = firstSegment.record.frameBytes
            var sourceFrames = 0L
            var sourceScan = 0
            for (segment in segments) {
                // The mask runs the interruption check on every 256th segment, starting with the
                // first.
                if ((sourceScan++ and 0xff) == 0) checkPcmConversionNotInterrupted()
                sourceFrames = Math.addExact(sourceFrames, segment.frameCount)
            }
            require(sourceFrames > 0)
            // Source already has the requested length and format: pass the bytes through unchanged.
            if (sourceFrames == toFrame && inputChannels == channels && inputFormat == sampleFormat &&
                (grid == null || grid.sourceStep == 1.0 && grid.firstSourcePosition == 0.0)) {
                // In passthrough, output frames equal source frames, so fromFrame doubles as a
                // source offset and whole segments before it are skipped.
                var sourceFrameOffset = fromFrame
                // Despite its name this is a byte count: the largest multiple of outputFrameBytes
                // within bufferBytes. For example, 1000 bytes with 6-byte frames gives 996.
                val batchFrames = (bufferBytes / outputFrameBytes) * outputFrameBytes
                var outputBytes = 0L
                for (segment in segments) {
                    checkPcmConversionNotInterrupted()
                    if (sourceFrameOffset >= segment.frameCount) {
                        sourceFrameOffset -= segment.frameCount
                        continue
                    }
                    val frames = segment.frameCount - sourceFrameOffset
                    require(segment.record.sampleRate > 0)
                    // Byte offsets are relative to the segment payload and start at startFrame
                    // plus any remaining skip, scaled by the input frame size.
                    val startByte = Math.multiplyExact(segment.startFrame + sourceFrameOffset, inputFrameBytes.toLong())
                    val byteCount = Math.multiplyExact(frames, inputFrameBytes.toLong())
                    require(segment.payloadOffsetBytes >= 0L && segment.payloadBytesAtAcquire > 0L)
                    // Reads just this segment's needed byte range, passing along the payload size
                    // and checksum captured at acquire and the shared cleanup.
                    val sourceBytes = PcmNormalizer.readVerifiedSegment(
                        segment.record.file,
                        segment.payloadOffsetBytes,
                        segment.payloadBytesAtAcquire,
                        segment.payloadChecksumAtAcquire,
                        startByte,
                        byteCount,
                        cleanup,
                    )
                    val copyBytes = byteCount.toInt()
                    var offset = 0
                    // The consumer receives slices of at most batchFrames bytes; a short accept
                    // aborts with IOException.
                    while (offset < copyBytes) {
                        checkPcmConversionNotInterrupted()
                        val bytes = minOf(batchFrames, copyBytes - offset)
                        if (consumer.consume(sourceBytes, offset, bytes) != bytes) {
                            throw IOException("PCM consumer rejected output")
                        }
                        offset += bytes
                    }
                    // Only the segment where fromFrame falls is entered partway; later ones are
                    // copied whole.
                    sourceFrameOffset = 0L
                    outputBytes += byteCount
                }
                return outputBytes
            }
            // Source frames per output frame. For example, 48000 source frames to 44100 output
            // frames gives a step of about 1.088.
            val targetStep = grid?.sourceStep ?: (sourceFrames.toDouble() / toFrame)
            val radius = pcmResamplingRadius(targetStep)
            // Context before the first segment is taken first from its own record, limited by
            // radius and by startFrame so it never reaches below frame 0.
            val startRequest = if (useContext) {
                minOf(radius.toLong(), firstSegment.startFrame)
            } else {
                0L
            }
            // When upsampling (step below 1.0) only one frame after the end is requested;
            // otherwise up to radius frames.
            val endLimit = if (targetStep < 1.0) 1L else radius.toLong()
            // Frames left in the last record's payload after the segment end, capped at endLimit.
            val endRequest = if (useContext) {
                minOf(
                    endLimit,
                    last.payloadBytesAtAcquire / inputFrameBytes - last.startFrame - last.frameCount,
                )
            } else {
                0L
            }
            val leadingAvailable = leadingContext.sumOf { it.frameCount }
            val trailingAvailable = trailingContext.sumOf { it.frameCount }
            // Whatever the record itself cannot supply comes from the context lists, limited by
            // what they hold. Example: radius 8 and startFrame 3 give startRequest 3, so 5 more
            // are wanted; with 2 leading frames available, 2 are used and lookupShift is 5.
            val selectedStartContext = if (useContext) minOf(radius - startRequest, leadingAvailable) else 0L
            val selectedEndContext = if (useContext) minOf(endLimit - endRequest, trailingAvailable) else 0L
            // Index of the first selected frame within the widened lookup sequence; every grid
            // position is offset by it.
            val lookupShift = startRequest + selectedStartContext
            val endShift = endRequest + selectedEndContext
            val lookupFrames = Math.addExact(Math.addExact(sourceFrames, lookupShift), endShift)
            // With no extra context the caller's list is used as is.
            val selectedSegments = if (lookupShift == 0L && endShift == 0L) {
                segments
            } else {
                // The leading slice is the last selectedStartContext frames of leadingContext, and
                // the trailing slice is the first selectedEndContext frames of trailingContext.
                // startRequest and endRequest widen the selected ends within their own records.
                ContextSegments(
                    segments,
                    sliceContext(leadingContext, leadingAvailable - selectedStartContext, selectedStartContext),
                    sliceContext(trailingContext, 0, selectedEndContext),
                    startRequest,
                    endRequest,
                )
            }
            // Ring buffer of decoded source frames around the current kernel window.
            val ring = FloatArray((radius * 2 + 3) * inputChannels)
            // Ring frames are decoded with the layout of the first widened element, which may be a
            // leading-context segment.
            val baseSegment = selectedSegments.first()
            val ringChannels = baseSegment.record.channelCount
            val ringFormat = baseSegment.record.sampleFormat
            val ringFrameBytes = ringFormat.bytesPerSample * ringChannels
            var current = selectedSegments[0]
            var currentFrames = current.frameCount
            var segmentIndex = 0
            // segmentStart is the lookup index where current begins, and segmentOffset is the next
            // frame of current to decode. filledTo is the next lookup frame to decode; it starts
            // at -1, which forces the first seek. minSource, maxSource and base describe the
            // window currently in the ring.
            var segmentStart = 0L
            var segmentOffset = 0L
            var filledTo = -1L
            var minSource = 0
            var maxSource = 0
            var base = 0
            var segmentBytes: ByteArray? = null
            // Maps a window-relative frame to a ring slot: clamp to the valid range, shift so
            // minSource lands on base, then wrap once. Example: 19-frame ring, base 17, clamped 4
            // gives absolute 21, which is slot 2.
            val floatProvider = object : PcmFrameSamples {
                override fun sample(frame: Int, channel: Int): Float {
                    val clamped = frame.coerceIn(minSource, maxSource) - minSource
                    val absolute = base + clamped
                    return ring[(if (absolute >= ring.size / inputChannels) absolute - ring.size / inputChannels else absolute) *
                            inputChannels + channel]
                }
            }
            // Mono input is sampled through converter.sample; stereo input uses only the
            // converter's radius, cutoff, sourceFrames and observation counter.
            val converter = PcmRateConverter(ring.size / inputChannels, targetStep, floatProvider)
            // Same slot mapping as floatProvider, but fills both channels of a reused frame; it is
            // called only for 2-channel input.
            val frameProvider = object {
                fun sample(frame: Int, output: PcmStereoFrame) {
                    val clamped = frame.coerceIn(minSource, maxSource) - minSource
                    val absolute = base + clamped
                    val ringFrame = if (absolute >= ring.size / inputChannels) {
                        absolute - ring.size / inputChannels
                    } else {
                        absolute
                    }
                    val sampleOffset = ringFrame * inputChannels
                    output.left = ring[sampleOffset]
                    output.right = ring[sampleOffset + 1]
                }
            }
            val outputBuffer = ByteArray((bufferBytes / outputFrameBytes) * outputFrameBytes)
            var sourceFrame = fromFrame
            var outputBytes = 0L
            // Each pass produces at most one buffer of frames and hands it to the consumer in a
            // single call.
            while (sourceFrame < toFrame) {
                checkPcmConversionNotInterrupted()
                val frames = minOf((bufferBytes / outputFrameBytes).toLong(), toFrame - sourceFrame).toInt()
                var outputOffset = 0
                for (index in 0 until frames) {
                    // Without a grid the mapping is proportional: output frame k sits at
                    // sourceFrames * k / toFrame. For example, 480 source frames, 441 output
                    // frames and k = 100 give about 108.84.
                    val gridPosition = if (grid == null) {
                        sourceFrames * (sourceFrame + index).toDouble() / toFrame
                    } else {
                        (sourceFrame + index) * targetStep + grid.firstSourcePosition
                    }
                    val sourcePosition = lookupShift + gridPosition
                    // Integer lookup frame at or before the position, which anchors the kernel
                    // window.
                    val window = kotlin.math.floor(sourcePosition).toLong()
                    // The kernel span is clamped to the lookup range; newMax is at least window +
                    // 1 so linear interpolation has a right neighbour. The span is at most 2 *
                    // radius + 2 frames, which fits the ring.
                    val newMin = (window - radius).coerceIn(0, lookupFrames - 1)
                    val newMax = (window + maxOf(radius, 1)).coerceIn(0, lookupFrames - 1)
                    // When the window jumps past what is decoded, skipped frames are never read.
                    // The check rejects any backward move, so positions must never decrease.
                    if (filledTo < newMin) {
                        check(newMin >= segmentStart + segmentOffset)
                        // Whole segments before newMin are passed over, and their cached bytes are
                        // dropped.
                        while (newMin >= segmentStart + currentFrames) {
                            if ((segmentIndex and 0xff) == 0) checkPcmConversionNotInterrupted()
                            segmentStart += currentFrames
                            current = selectedSegments[++segmentIndex]
                            currentFrames = current.frameCount
                            segmentBytes = null
                        }
                        segmentOffset = newMin - segmentStart
                        filledTo = newMin
                    }
                    // Decodes up to newMax inclusive. The slot is the lookup index modulo the ring
                    // capacity, so the oldest frames are overwritten.
                    while (filledTo <= newMax) {
                        val writeFrame = (filledTo % (ring.size / inputChannels)).toInt()
                        val output = writeFrame * inputChannels
                        // Decoding ran off the end of current, so it moves to the next segment in
                        // lookup order.
                        if (segmentOffset == currentFrames) {
                            segmentStart += currentFrames
                            current = selectedSegments[++segmentIndex]
                            currentFrames = current.frameCount
                            segmentOffset = 0L
                            segmentBytes = null
                        }
                        // A segment's whole byte range is read once and reused until the segment
                        // changes.
                        if (segmentBytes == null) {
                            segmentBytes = PcmNormalizer.readVerifiedSegment(
                                current.record.file,
                                current.payloadOffsetBytes,
                                current.payloadBytesAtAcquire,
                                current.payloadChecksumAtAcquire,
                                current.startFrame * ringFrameBytes,
                                currentFrames * ringFrameBytes,
                                cleanup,
                            )
                        }
                        // toIntExact throws if the byte offset exceeds the Int range.
                        val source = Math.toIntExact(segmentOffset * ringFrameBytes)
                        for (channel in 0 until ringChannels) {
                            ring[output + channel] = PcmNormalizer.decodeSample(
                                segmentBytes!!,
                                source + ringFormat.bytesPerSample * channel,
                                ringFormat,
                            )
                        }
                        segmentOffset += 1
                        filledTo += 1
                    }
                    // Window-relative index of newMin, where 0 means window - radius. It is
                    // positive only when clamping at frame 0 cut the window, e.g. window 3 and
                    // radius 8 give newMin 0 and minSource 5.
                    minSource = (newMin - (window - radius)).toInt()
                    maxSource = minSource + minOf((radius * 2 + 2 - minSource).toLong(), lookupFrames - 1 - newMin).toInt()
                    // Ring slot holding lookup frame newMin, which the providers use as their
                    // base.
                    base = (newMin % (ring.size / inputChannels)).toInt()
                    // Position in window coordinates, which is always in the range radius to
                    // radius + 1.
                    val position = sourcePosition - window + radius
                    val left: Float
                    val right: Float
                    if (inputChannels == 2) {
                        // The counter is bumped twice per stereo frame, here and after mixing, and
                        // each bump landing on a multiple of 256 runs the interruption check.
                        val observation = converter.observations++
                        if ((observation and 0xff) == 0) checkPcmConversionNotInterrupted()
                        require(position.isFinite())
                        // The tap frame is clamped to the converter's frame range, and fraction is
                        // kept within 0 to 1.
                        val lastFrame = converter.sourceFrames - 1
                        val tapFrame = kotlin.math.floor(position).toInt().coerceIn(0, lastFrame)
                        val fraction = (position - tapFrame).coerceIn(0.0, 1.0)
                        // Reuse the thread's kernel workspace unless it is already taken.
                        var workspace = PcmRateConverter.workspace.get()
                        // A workspace already marked in use on this thread is not shared; a fresh
                        // one is built. The finally block clears the flag, so a thrown exception
                        // does not leave it marked.
                        if (workspace.inUse) workspace = `PcmRateConverter$KernelWorkspace`()
                        // Weights are prepared only for a non-zero radius; the zero-radius path
                        // uses fraction directly.
                        if (converter.radius > 0) workspace.prepare(converter.cutoff, fraction, converter.radius)
                        workspace.inUse = true
                        val mixed = try {
                            val stereoFrame = workspace.stereoFrame
                            val kernelRadius = converter.radius
                            // Weighted sum over workspace.count taps starting at tapFrame -
                            // radius, divided by weightSum so the weights need not add up to one.
                            if (kernelRadius != 0) {
                                var leftSum = 0.0
                                var rightSum = 0.0
                                for (tap in 0 until workspace.count) {
                                    frameProvider.sample(
                                        (tapFrame.toLong() + tap - kernelRadius).coerceIn(0L, lastFrame.toLong()).toInt(),
                                        stereoFrame,
                                    )
                                    val weight = workspace.weights[tap].toDouble()
                                    leftSum += stereoFrame.left * weight
                                    rightSum += stereoFrame.right * weight
                                }
                                floatArrayOf(
                                    (leftSum / workspace.weightSum).toFloat(),
                                    (rightSum / workspace.weightSum).toFloat(),
                                )
                            } else {
                                // Linear interpolation between the two neighbouring frames.
                                frameProvider.sample(tapFrame, stereoFrame)
                                val startLeft = stereoFrame.left
                                val startRight = stereoFrame.right
                                // The right neighbour is clamped to lastFrame. Example: 0.2 then
                                // 0.6 with fraction 0.25 gives 0.3.
                                frameProvider.sample(minOf(tapFrame + 1, lastFrame), stereoFrame)
                                val weight = fraction.toFloat()
                                floatArrayOf(
                                    (stereoFrame.left - startLeft) * weight + startLeft,
                                    (stereoFrame.right - startRight) * weight + startRight,
                                )
                            }
                        } finally {
                            workspace.inUse = false
                        }
                        if ((converter.observations++ and 0xff) == 0) checkPcmConversionNotInterrupted()
                        left = mixed[0]
                        right = mixed[1]
                    } else {
                        // Mono input interpolates channel 0 only and copies it to both sides.
                        left = converter.sample(position, 0)
                        right = left
                    }
                    // Stereo to mono averages the two channels; for example, 0.4 and 0.2 give 0.3.
                    if (channels == 1) {
                        outputOffset = PcmNormalizer.encodeSample(
                            outputBuffer,
                            outputOffset,
                            if (inputChannels == 2) (left + right) * 0.5f else left,
                            sampleFormat,
                        )
                    } else {
                        // Writes interleaved left then right; encodeSample returns the next write
                        // offset.
                        outputOffset = PcmNormalizer.encodeSample(outputBuffer, outputOffset, left, sampleFormat)
                        outputOffset = PcmNormalizer.encodeSample(outputBuffer, outputOffset, right, sampleFormat)
                    }
                }
                // A batch accepted only partly aborts the conversion with IOException.
                if (consumer.consume(outputBuffer, 0, outputOffset) != outputOffset) {
                    throw IOException("PCM consumer rejected normalized output")
                }
                sourceFrame += frames.toLong()
                outputBytes += outputOffset.toLong()
            }
            return outputBytes
        }

        /**
         * The source is checked three times: by path before opening, by descriptor after opening,
         * and after read by an unchanged descriptor, a matching path and a matching digest. Any
         * mismatch or a blank key throws IOException, and use closes the stream in every case.
         */
        @Throws(IOException::class)
        fun readSource(file: File, fingerprint: StableOutputFingerprint, read: (FileInputStream) -> CopyDigest) {
            val fileKey = fingerprint.fileKey?.takeUnless { it.isBlank() }
                ?: throw IOException("Missing copy source identity")
            if (!fileIdentityMatches(fileKey, resolvePathIdentity(file, PathIdentityKind.FILE))) {
                throw IOException("Copy source changed")
            }
            FileInputStream(file).use { stream ->
                val descriptorIdentity = resolveFileDescriptorIdentity(stream.fd)
                if (!fileDescriptorIdentityMatches(fileKey, descriptorIdentity)) {
                    throw IOException("Copy source changed during open")
                }
                val digest = read(stream)
                if (resolveFileDescriptorIdentity(stream.fd) != descriptorIdentity ||
                    !fileIdentityMatches(fileKey, resolvePathIdentity(file, PathIdentityKind.FILE)) ||
                    !copyDigestMatches(fingerprint.digest, digest)) {
                    throw IOException("Copy source changed while reading")
                }
            }
        }

        /**
         * Returns segments covering frames frames, starting start frames into the concatenated
         * chunks, and trims edge chunks by copying. Example: chunks of 10 and 10 with start 7 and
         * frames 5 give a 3-frame copy of the first chunk and a 2-frame copy of the second.
         */
        fun sliceContext(
            chunks: List<PersistentAudioChunkStore.Segment>,
            start: Long,
            frames: Long,
        ): List<PersistentAudioChunkStore.Segment> {
            if (frames == 0L) return emptyList()
            var remainingStart = start
            var remaining = frames
            // Each chunk adds at most one entry, and each entry holds at least one frame, so the
            // list needs at most this many entries.
            val result = ArrayList<PersistentAudioChunkStore.Segment>(minOf(chunks.size.toLong(), frames).toInt())
            var index = 0
            for (chunk in chunks) {
                if ((index++ and 0xff) == 0) checkPcmConversionNotInterrupted()
                if (remainingStart >= chunk.frameCount) {
                    remainingStart -= chunk.frameCount
                    continue
                }
                val available = minOf(remaining, chunk.frameCount - remainingStart)
                result.add(
                    if (remainingStart == 0L && available == chunk.frameCount) {
                        chunk
                    } else {
                        chunk.copy(
                            startFrame = chunk.startFrame + remainingStart,
                            frameCount = available,
                        )
                    },
                )
                remaining -= available
                if (remaining == 0L) break
                remainingStart = 0L
            }
            // Throws IllegalStateException when the chunks hold fewer frames than requested.
            check(remaining == 0L)
            return result
        }
    }
}
