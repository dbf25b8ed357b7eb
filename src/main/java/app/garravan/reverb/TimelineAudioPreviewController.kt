/*
 * Turns timeline snapshots and recordings into interleaved 16-bit PCM for shuttle preview, and
 * streams recording ranges in bounded chunks. Each ShuttlePcmSource reads a requested window. The
 * timeline source borrows a child range from a snapshot lease, or asks the snapshot for a
 * unity-rate read. The recording source decodes either a FLAC stream or raw channel bytes and
 * resamples them around the requested window. RecordingPcmStream feeds a caller-supplied writer
 * and re-checks the controller token before every batch and write, so a superseded preview stops
 * between chunks.
 */
package app.garravan.reverb

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class TimelineAudioPreviewController(private val onError: (Throwable) -> Unit) {
    /** PCM of one preview, read in chunks; sampleRate and channelCount describe the 16-bit frames. */
    interface PreviewPcmStream : Closeable {
        val sampleRate: Int
        val channelCount: Int
        val startSeconds: Double
        val endSeconds: Double

        /** Hands the PCM to callback in chunks and returns the frames streamed. */
        fun read(callback: ChunkCallback): Long
    }

    /** Takes a chunk of a preview's PCM and returns how many bytes it accepted. */
    fun interface ChunkCallback : PersistentAudioChunkStore.Consumer

    /** Thrown inside a preview's work once a newer preview or a close has superseded its token. */
    class PreviewCancelled : CancellationException("Preview superseded")

    /** Bumped for every preview; a preview's token is the value it started with. */
    val generation = AtomicLong()

    @Volatile
    var closed = false

    fun checkCurrent(token: Long) {
        if (closed || generation.get() != token) throw PreviewCancelled()
    }

    /** Runs the previews one at a time, off the caller's thread. */
    val controlExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /** Releases finished tracks, so a slow release never holds up the next preview. */
    val releaseExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val latestRun = AtomicReference<(() -> Unit)?>()
    val playbackRuns = PlaybackRuns()

    /** The generation whose run is open, queued or playing; 0 when none is. */
    class PlaybackRuns {
        val generation = AtomicLong()

        fun finish(token: Long) {
            generation.compareAndSet(token, 0L)
        }
    }

    /**
     * Makes run the only pending preview: a run still queued when a newer one arrives is dropped.
     * False once the controller is closed or its executor refuses. A superseded run ends quietly;
     * any other failure goes to onError.
     */
    fun enqueueLatest(run: () -> Unit): Boolean {
        if (closed) return false
        latestRun.set(run)
        return executeIfAccepted(controlExecutor, Runnable {
            val next = latestRun.getAndSet(null) ?: return@Runnable
            try {
                next()
            } catch (_: PreviewCancelled) {
            } catch (error: Throwable) {
                onError(error)
            }
        })
    }

    /** Supersedes the current preview: its token stops checking as current, so its work ends. */
    fun cancelCurrent() {
        latestRun.set(null)
        generation.incrementAndGet()
    }

    fun close() {
        if (closed) return
        cancelCurrent()
        closed = true
        controlExecutor.shutdown()
        releaseExecutor.shutdown()
    }

    class ShuttleCommand(
        val positionSeconds: Double, val rate: Float, val admission: ShuttlePlaybackAdmission,
        val observedNanos: Long,
    ) {
        /**
         * Start and end come from the admission rather than being stored, so a command always
         * reports the bounds it was admitted with.
         */
        val startSeconds: Double get() = admission.startSeconds
        val endSeconds: Double get() = admission.endSeconds

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ShuttleCommand) return false
            // Doubles and floats are compared with compareTo, so NaN equals NaN and 0.0 differs
            // from -0.0; this matches their hashCode, which keeps equal commands hashing alike.
            return positionSeconds.compareTo(other.positionSeconds) == 0 &&
                rate.compareTo(other.rate) == 0 && admission == other.admission &&
                observedNanos == other.observedNanos
        }

        override fun hashCode(): Int {
            var result = positionSeconds.hashCode()
            result = 31 * result + rate.hashCode()
            result = 31 * result + admission.hashCode()
            result = 31 * result + observedNanos.hashCode()
            return result
        }

        override fun toString(): String =
            "ShuttleCommand(positionSeconds=$positionSeconds, rate=$rate, admission=$admission, " +
                "observedNanos=$observedNanos)"
    }

    class ShuttlePcmWindow(
        val startSeconds: Double,
        val endSeconds: Double,
        val pcm: ByteArray,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ShuttlePcmWindow) return false
            // Equality needs the very same pcm array, while the hash reads its contents; the two
            // stay consistent because one array always has the same contents as itself.
            return startSeconds.compareTo(other.startSeconds) == 0 &&
                endSeconds.compareTo(other.endSeconds) == 0 && pcm === other.pcm
        }

        override fun hashCode(): Int {
            var result = startSeconds.hashCode()
            result = 31 * result + endSeconds.hashCode()
            result = 31 * result + pcm.contentHashCode()
            return result
        }

        override fun toString(): String =
            "ShuttlePcmWindow(startSeconds=$startSeconds, endSeconds=$endSeconds, " +
                "pcm=${pcm.contentToString()})"
    }

    /**
     * A source reports its channel count and duration and may report no native sample rate (null
     * by default). By default, unity bounds return the request unchanged and a unity read is an
     * ordinary readPcm16 call.
     */
    internal interface ShuttlePcmSource : Closeable {
        val channelCount: Int
        val durationSeconds: Double
        val nativeSampleRate: Int? get() = null

        fun unityBounds(startSeconds: Double, endSeconds: Double): Pair<Double, Double> {
            return startSeconds to endSeconds
        }

        fun readPcm16(
            startSeconds: Double, endSeconds: Double, targetSampleRate: Int,
            rangeStartSeconds: Double, rangeEndSeconds: Double,
            isCurrent: () -> Boolean,
        ): ByteArray?

        fun readUnityPcm16(
            startSeconds: Double, endSeconds: Double, targetSampleRate: Int,
            rangeStartSeconds: Double, rangeEndSeconds: Double,
            isCurrent: () -> Boolean,
        ): ByteArray? = readPcm16(
            startSeconds, endSeconds, targetSampleRate, rangeStartSeconds, rangeEndSeconds,
            isCurrent,
        )
    }

    private class TimelineShuttlePcmSource(
        private val snapshot: ReverbService.TimelineSnapshot,
    ) : ShuttlePcmSource {
        /**
         * The channel count is read from the lease once, at construction, while the duration
         * getter asks the lease again on every access.
         */
        override val channelCount = snapshot.lease.maximumChannelCount()
        override val durationSeconds: Double get() = snapshot.lease.durationSeconds
        override fun close() = Unit

        override fun readPcm16(
            startSeconds: Double, endSeconds: Double, targetSampleRate: Int,
            rangeStartSeconds: Double, rangeEndSeconds: Double,
            isCurrent: () -> Boolean,
        ): ByteArray? {
            // A null child range yields no audio. A range that was acquired is released in the
            // finally block even when conversion throws.
            val owned = snapshot.acquireRange(startSeconds, endSeconds) ?: return null
            // The capacity is only a size hint: seconds × target rate × frame bytes. For example,
            // 0.5 s at 48000 Hz gives 24000 frames times the frame size. A reversed span clamps to
            // zero.
            val output = ByteArrayOutputStream(
                (max(0.0, endSeconds - startSeconds) * targetSampleRate *
                    pcm16FrameBytes(channelCount)).roundToInt().coerceAtLeast(0),
            )
            return try {
                withPcmConversionAdmission(isCurrent) {
                    readRangePcm16(
                        lease = owned,
                        targetSampleRate = targetSampleRate,
                        channelCount = channelCount,
                        output = output,
                    )
                }
                // An empty conversion becomes null, so callers treat "produced nothing" the same
                // as "no range".
                output.toByteArray().takeIf { it.isNotEmpty() }
            } finally {
                snapshot.releaseChildRangeBestEffort(owned)
            }
        }

        /**
         * The unity read skips acquireRange and passes both the window and the outer range bounds
         * straight to the snapshot.
         */
        override fun readUnityPcm16(
            startSeconds: Double, endSeconds: Double, targetSampleRate: Int,
            rangeStartSeconds: Double, rangeEndSeconds: Double,
            isCurrent: () -> Boolean,
        ): ByteArray? {
            return withPcmConversionAdmission(isCurrent) {
                snapshot.readUnityRangePcm16(
                    startSeconds = startSeconds,
                    endSeconds = endSeconds,
                    targetSampleRate = targetSampleRate,
                    channelCount = channelCount,
                    rangeStartSeconds = rangeStartSeconds,
                    rangeEndSeconds = rangeEndSeconds,
                )
            }
        }
    }

    private class RecordingShuttlePcmSource(
        private val reader: RecordingPcm16Reader,
        private val ownsReader: Boolean,
        private val trimRounding: RecordingFrameRounding,
    ) : ShuttlePcmSource {
        override val channelCount: Int get() = reader.layout.channelCount
        /**
         * Duration is frameCount / sampleRate, for example 96000 frames at 48000 Hz gives 2.0 s. A
         * sample rate of zero or less gives 0.0 instead of dividing.
         */
        override val durationSeconds: Double
            get() = reader.layout.sampleRate.takeIf { it > 0 }?.let {
                reader.layout.frameCount.toDouble() / it
            } ?: 0.0
        /**
         * The window is clipped to the frame range chosen by trimRounding, converted back to
         * seconds. If the clipped end falls before the start, the result collapses to an empty
         * span at the start.
         */
        override fun unityBounds(startSeconds: Double, endSeconds: Double): Pair<Double, Double> {
            val layout = reader.layout
            val range = recordingShuttleFrameRange(
                startSeconds, endSeconds, layout.sampleRate, layout.frameCount, trimRounding,
            )
            val start = maxOf(startSeconds, range.first.toDouble() / layout.sampleRate)
            val end = minOf(endSeconds, range.endExclusive.toDouble() / layout.sampleRate)
            return start to if (end < start) start else end
        }

        override val nativeSampleRate: Int get() = reader.layout.sampleRate
        /**
         * The reader is closed only when this source owns it; a borrowed reader stays open for its
         * owner.
         */
        override fun close() {
            if (ownsReader) reader.close()
        }

        /**
         * The rangeStart/rangeEnd pair fixes which frames may be exported, and the requested
         * start/end are clamped inside it. Extra frames around the window, up to the resampling
         * radius, are read so interpolation at the edges has neighbours.
         */
        override fun readPcm16(
            startSeconds: Double, endSeconds: Double, targetSampleRate: Int,
            rangeStartSeconds: Double, rangeEndSeconds: Double,
            isCurrent: () -> Boolean,
        ): ByteArray? {
            val pcm = withPcmConversionAdmission(isCurrent) {
                val layout = reader.layout
                val exportRange = recordingShuttleFrameRange(
                    rangeStartSeconds, rangeEndSeconds, layout.sampleRate, layout.frameCount,
                    trimRounding,
                )
                // The identity check runs both before and after decoding, so a recording that
                // changes mid-read fails with IOException instead of returning mixed data.
                val validateRead = reader.validateRead
                check(!reader.closed) { "Recording PCM reader is closed" }
                if (!validateRead()) {
                    throw IOException("Recording identity changed while reading")
                }
                // FLAC-backed readers take this branch; otherwise the raw channel branch below
                // reads bytes at file offsets.
                val pcm = reader.flac?.let { flac ->
                    require(targetSampleRate > 0)
                    val info = flac.info
                    val channelCount = info.channelCount
                    if (channelCount !in 1..2) {
                        throw IOException("Unsupported PCM channel count")
                    }
                    val frameBytes = channelCount * 2
                    // The export range is clamped into the file's real frame count, so end is
                    // never before start.
                    val start = exportRange.first.coerceIn(0, info.frameCount)
                    val end = exportRange.endExclusive.coerceIn(start, info.frameCount)
                    if (end <= start) ByteArray(0) else {
                        // A non-finite start or end returns an empty array from the let block
                        // only, so the closing identity check still runs.
                        val requestedStart = startSeconds.takeIf(Double::isFinite)?.coerceIn(
                            start.toDouble() / info.sampleRate,
                            end.toDouble() / info.sampleRate,
                        ) ?: return@let ByteArray(0)
                        val requestedEnd = endSeconds.takeIf(Double::isFinite)
                            ?.coerceIn(requestedStart, end.toDouble() / info.sampleRate)
                            ?: return@let ByteArray(0)
                        if (requestedEnd <= requestedStart) ByteArray(0) else {
                        // Rate is source frames per output frame, for example 44100 / 48000 =
                        // 0.91875.
                        val rate = info.sampleRate.toDouble() / targetSampleRate
                        val radius = pcmResamplingRadius(rate)
                        val requestedStartFrame = requestedStart * info.sampleRate
                        // The first read frame backs off by the resampling radius but stays within
                        // [start, end - 1]. For example, a start at 1.0 s and 44100 Hz gives 44100
                        // - radius.
                        val firstFrame =
                            (floor(requestedStartFrame).toLong() - radius).coerceIn(
                                start,
                                end - 1,
                            )
                        // lastFrame is inclusive here: ceil(end frame) plus one plus the radius,
                        // capped at the export end and then reduced by one.
                        val lastFrame =
                            min(
                                end,
                                ceil(requestedEnd * info.sampleRate).toLong() + 1 + radius,
                            ) - 1
                        val readFrames = lastFrame - firstFrame + 1
                        // Both the source read and the output are capped at 16,777,216 bytes,
                        // counted in frames of frameBytes each. The output must also hold at least
                        // one frame.
                        require(readFrames <= 16_777_216 / frameBytes) { "FLAC preview is too large" }
                        val outputFrames =
                            ceil((requestedEnd - requestedStart) * targetSampleRate).toLong()
                        require(outputFrames in 1L..(16_777_216L / frameBytes)) {
                            "FLAC preview is too large"
                        }
                        val readPcm = flac.range(readFrames.toInt(), firstFrame)
                        val source = readFlacPcm16RangeConverter(frameBytes, readFrames, readPcm)
                        val output = ByteArray(outputFrames.toInt() * frameBytes)
                        val converter = PcmRateConverter(readFrames.toInt(), rate, source)
                        // firstLocal is the fractional distance from the first read frame to the
                        // requested start, so output frame 0 lands exactly on requestedStart.
                        val firstLocal =
                            (requestedStartFrame - firstFrame)
                        // Each output frame maps to frame × source/target source frames past the
                        // start; at 44100→48000, frame 48 sits 44.1 source frames in.
                        repeat(outputFrames.toInt()) { frame ->
                            val position =
                                frame * info.sampleRate.toDouble() / targetSampleRate + firstLocal
                            repeat(info.channelCount) { channel ->
                                val value = converter.sample(position, channel).roundToInt()
                                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                                val out = channel * 2 + frame * frameBytes
                                output[out] = value.toByte()
                                output[out + 1] = (value ushr 8).toByte()
                            }
                        }
                        output
                        }
                    }
                } ?: run {
                    val channel = reader.channel
                    val channelCount = layout.channelCount
                    val sampleRate = layout.sampleRate
                    require(targetSampleRate > 0)
                    if (channelCount !in 1..2) {
                        throw IOException("Unsupported PCM channel count")
                    }
                    val frameBytes = channelCount * 2
                    val start = exportRange.first.coerceIn(0, layout.frameCount)
                    val end = exportRange.endExclusive.coerceIn(start, layout.frameCount)
                    if (end <= start) ByteArray(0) else {
                        val requestedStart = startSeconds.takeIf(Double::isFinite)
                            ?.coerceIn(
                                start.toDouble() / sampleRate,
                                end.toDouble() / sampleRate,
                            )
                            ?: return@run ByteArray(0)
                        val requestedEnd = endSeconds.takeIf(Double::isFinite)
                            ?.coerceIn(requestedStart, end.toDouble() / sampleRate)
                            ?: return@run ByteArray(0)
                        // A layout with no frames also yields an empty result, even when the
                        // clamped window is non-empty.
                        if (requestedEnd <= requestedStart || layout.frameCount <= 0) ByteArray(0) else {
                        val rate = sampleRate.toDouble() / targetSampleRate
                        val radius = pcmResamplingRadius(rate)
                        val requestedStartFrame = requestedStart * sampleRate
                        val firstFrame =
                            (floor(requestedStartFrame).toLong() - radius)
                                .coerceIn(start, end - 1)
                        // Unlike the FLAC branch, lastFrame is exclusive here. The radius margin
                        // is added only when the window ends before the export end, and it is
                        // clamped to [firstFrame + 1, end].
                        val endFrame = ceil(requestedEnd * sampleRate).toLong()
                        val lastFrame =
                            if (endFrame < end) (endFrame + 1 + radius).coerceIn(firstFrame + 1, end)
                            else end
                        val readFrames = lastFrame - firstFrame
                        // Read size uses the file layout's own frame size, which may differ from
                        // the 16-bit output frame. It must fit one Int-sized array.
                        val readBytes = layout.frameBytes * readFrames
                        if (readBytes > Int.MAX_VALUE) {
                            throw IOException("Requested PCM source range is too large")
                        }
                        val outputFramesDouble =
                            ceil((requestedEnd - requestedStart) * targetSampleRate)
                        // The output frame count is bounded so that outputFrames × frameBytes
                        // cannot overflow an Int. It is then raised to at least one frame.
                        if (!outputFramesDouble.isFinite() ||
                            outputFramesDouble > Int.MAX_VALUE.toDouble() / frameBytes
                        ) {
                            throw IOException("Requested PCM output range is too large")
                        }
                        val outputFrames = outputFramesDouble.toInt().coerceAtLeast(1)
                        val firstLocal = requestedStartFrame - firstFrame
                        // The file offset is the data chunk start plus firstFrame whole frames of
                        // the stored layout.
                        val dataOffset = layout.dataOffsetBytes +
                            firstFrame * layout.frameBytes
                        // Same format and rate with an aligned start: the bytes are copied as they are.
                        if (
                            layout.sampleFormat == PcmSampleFormat.PCM_16 &&
                            sampleRate == targetSampleRate && firstLocal == 0.0 &&
                            outputFrames <= readFrames
                        ) {
                            // The interruption check runs both before and after the direct copy,
                            // so a cancelled preview does not return copied bytes.
                            checkPcmConversionNotInterrupted()
                            val output = ByteArray(outputFrames * frameBytes)
                            channel.requireReadAt(
                                dataOffset,
                                output,
                                output.size,
                            )
                            val trailing = readBytes.toInt() - output.size
                            if (trailing > 0) {
                                channel.requireReadAt(
                                    dataOffset + output.size,
                                    ByteArray(trailing),
                                    trailing,
                                )
                            }
                            checkPcmConversionNotInterrupted()
                            output
                        } else {
                            // The general path reads the whole source span and decodes it through
                            // the layout-aware converter. It then samples at firstLocal + frame ×
                            // rate and encodes each value back as PCM_16.
                            val readFramesInt = readFrames.toInt()
                            val bytes = ByteArray(readBytes.toInt())
                            channel.requireReadAt(dataOffset, bytes, bytes.size)
                            val source =
                                readWavPcm16RangeConverter(readFramesInt, layout, bytes)
                            val output = ByteArray(outputFrames * frameBytes)
                            val converter =
                                PcmRateConverter(readFramesInt, rate, source)
                            repeat(outputFrames) { frame ->
                                val position = firstLocal + frame * rate
                                val outputOffset = frame * frameBytes
                                repeat(channelCount) { channel ->
                                    PcmNormalizer.encodeSample(
                                        output,
                                        outputOffset + channel * 2,
                                        converter.sample(position, channel),
                                        PcmSampleFormat.PCM_16,
                                    )
                                }
                            }
                            output
                        }
                        }
                    }
                }
                if (!validateRead()) {
                    throw IOException("Recording identity changed while reading")
                }
                // As in the timeline source, an empty result is reported as null.
                pcm.takeIf { it.isNotEmpty() }
            }
            return pcm
        }
    }

    /**
     * Streams a fixed frame range of a recording in its native rate and channel count. The
     * stream's start and end seconds come from the range divided by the sample rate.
     */
    class RecordingPcmStream(
        private val reader: RecordingPcm16Reader,
        private val range: PcmPreviewFrameRange,
        private val controller: TimelineAudioPreviewController,
        private val token: Long,
    ) : PreviewPcmStream {
        override val sampleRate: Int = reader.layout.sampleRate
        override val channelCount: Int = reader.layout.channelCount
        override val startSeconds: Double = range.first.toDouble() / sampleRate
        override val endSeconds: Double = range.endExclusive.toDouble() / sampleRate

        override fun read(callback: ChunkCallback): Long {
            val frameBytes = pcm16FrameBytes(channelCount)
            // Batches are a quarter second of frames, at least one, for example 12000 frames at
            // 48000 Hz. The require ensures a batch's byte size fits an Int.
            val chunkFrames = (sampleRate / 4).coerceAtLeast(1)
            val readBatch = reader::readFramesPcm16
            require(frameBytes > 0 && chunkFrames in 1..(Int.MAX_VALUE / frameBytes))
            var cursor = range.first
            val end = range.endExclusive
            while (cursor < end) {
                controller.checkCurrent(token)
                val frames = minOf(chunkFrames.toLong(), end - cursor).toInt()
                val pcm = readBatch(cursor, frames)
                // Every batch must come back at exactly frames × frameBytes bytes; a short read
                // stops the stream with IOException.
                if (pcm.size != frames * frameBytes) {
                    throw IOException("Incomplete bounded PCM preview batch")
                }
                var written = 0
                // The writer may take a batch in several calls. Each accepted count must be
                // positive, no more than what remains and a whole number of frames, so frame
                // alignment is never split.
                while (written < pcm.size) {
                    controller.checkCurrent(token)
                    val count = callback.consume(pcm, written, pcm.size - written)
                    if (count <= 0 || count > pcm.size - written || count % frameBytes != 0) {
                        throw IOException("Invalid bounded PCM preview write: $count")
                    }
                    written += count
                }
                cursor += frames
            }
            controller.checkCurrent(token)
            // The return value is the number of frames streamed, which is the full range once the
            // loop finishes without a token failure.
            return range.endExclusive - range.first
        }

        /**
         * Closing does nothing here; the reader's lifetime is left to whoever supplied it.
         */
        override fun close() = Unit
    }

}
