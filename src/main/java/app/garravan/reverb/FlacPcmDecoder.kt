/*
 * Decodes a FLAC file read through a FileChannel into interleaved 16-bit PCM, addressed by
 * absolute frame index. Construction reads the stream info, opens a MediaExtractor over the
 * channel and, when the track is FLAC, starts a MediaCodec decoder. When the extractor already
 * yields raw PCM, no codec is created and blocks are copied straight from the extractor.
 * readFrames seeks to the sync point at or before the first frame, turns each block's timestamp
 * back into a frame index, skips leading frames and streams the span to a callback; range collects
 * that span into one array. Every block is checked against the header's frame count, rate and
 * channel count, and close releases the codec and extractor once.
 */
package app.garravan.reverb

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.roundToLong

class FlacPcmDecoder(
    source: FileChannel,
    cleanup: RecordingReadCleanup,
) : Closeable {
    /**
     * Parsed before the extractor is attached; its frameCount, sampleRate and channelCount bound
     * every later read.
     */
    val info = source.readFlacInfo()
    val extractor = MediaExtractor()
    /**
     * Null when the extractor delivers raw PCM, which sends readFrames down the readRawFrames
     * path.
     */
    val codec: MediaCodec?
    var used = false
    var closed = false
    /**
     * Reusable copy buffer for codec output. It is replaced only when a block needs more bytes
     * than it holds, and it is dropped on close.
     */
    var codecScratch: ByteArray? = null
    /**
     * Created only on the raw path. Its backing array also caches the last extracted block.
     */
    val rawBuffer by lazy {
        ByteBuffer.allocate(
            FlacFrameDecoder.MaxPcmBytes + (FlacFrameDecoder.MaxBlockSize * info.channelCount * 2)
        )
    }
    /**
     * Frame index and length of the block left in rawBuffer, where -1 means nothing is cached.
     * Both reset on every reseek or failed raw read.
     */
    var rawBlockStart = -1L
    var rawBlockFrames = 0

    init {
        // Release errors go to this hook and are also attached as suppressed. A hook that throws
        // is ignored, so the original error still propagates.
        val onFailure = cleanup.onFailure as ((Throwable) -> Unit)?
        var createdCodec: MediaCodec? = null
        try {
            extractor.setDataSource(ChannelMediaSource(source))
            // Only single-track files are accepted, so track 0 is the audio.
            if (extractor.trackCount != 1) throw IOException("Unexpected FLAC tracks")
            val trackFormat = extractor.getTrackFormat(0)
            val mime = trackFormat.getString(MediaFormat.KEY_MIME)
            extractor.selectTrack(0)
            codec = when (mime) {
                MediaFormat.MIMETYPE_AUDIO_RAW -> {
                    trackFormat.validatePcmFormat()
                    null
                }
                MediaFormat.MIMETYPE_AUDIO_FLAC -> {
                    // Requests 16-bit output to match pcmLayout; validatePcmFormat rejects any
                    // other encoding the decoder reports.
                    trackFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_FLAC).apply {
                        // Recorded before configure, so a failing configure or start still gets
                        // the codec released in the catch.
                        createdCodec = this
                        configure(trackFormat, null, null, 0)
                        start()
                    }
                }
                else -> throw IOException("Unexpected FLAC extractor format: $mime")
            }
        } catch (error: Throwable) {
            val failedCodec = createdCodec
            if (failedCodec != null) {
                try {
                    failedCodec.release()
                } catch (releaseError: Throwable) {
                    try {
                        onFailure?.invoke(releaseError)
                    } catch (_: Throwable) {
                    }
                    // addSuppressed rejects self-suppression, hence the identity check.
                    if (releaseError !== error) error.addSuppressed(releaseError)
                }
            }
            try {
                extractor.release()
            } catch (releaseError: Throwable) {
                try {
                    onFailure?.invoke(releaseError)
                } catch (_: Throwable) {
                }
                if (releaseError !== error) error.addSuppressed(releaseError)
            }
            throw error
        }
    }

    fun range(frames: Int, firstFrame: Long): ByteArray {
        // Caps the result at 16 MiB of PCM, for example 4,194,304 stereo frames, which also keeps
        // the array size within Int range.
        require(frames >= 0 && frames <= 16_777_216 / (info.channelCount * 2)) {
            "FLAC preview range is too large"
        }
        val result = ByteArray(info.channelCount * frames * 2)
        var offset = 0
        readFrames(firstFrame, frames.toLong()) { buffer, start, length ->
            buffer.copyInto(result, offset, start, start + length)
            offset += length
        }
        return result
    }

    fun readFrames(
        firstFrame: Long,
        frames: Long,
        consume: (ByteArray, Int, Int) -> Unit,
    ) {
        check(!closed)
        require(firstFrame >= 0L && frames >= 0L)
        // Written as a subtraction so firstFrame + frames cannot overflow. With frameCount 1000,
        // firstFrame 900 allows at most 100 frames.
        require(firstFrame <= info.frameCount - frames)
        checkPcmConversionNotInterrupted()
        // Zero-length reads return after validation without touching the extractor or codec.
        if (frames == 0L) return
        val activeCodec = codec ?: run {
            try {
                readRawFrames(firstFrame, frames, consume)
            } catch (error: Throwable) {
                rawBlockStart = -1L
                rawBlockFrames = 0
                throw error
            }
            return
        }
        if (used) activeCodec.flush()
        used = true
        // Converts the frame to microseconds; for example, frame 44100 at 44100 Hz becomes
        // 1,000,000 µs. Decoding starts at or before the request, and the loop skips the leading
        // frames.
        extractor.seekTo(1_000_000L * firstFrame / info.sampleRate, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val bufferInfo = MediaCodec.BufferInfo()
        var producedFrames = 0L
        // The deadline is pushed back whenever input or output moves, so only 30 s without any
        // progress aborts the read.
        var deadline = System.nanoTime() + 30_000_000_000L
        // A whole-file read keeps looping to end of stream, so output beyond frameCount hits the
        // bounds check instead of being silently dropped.
        val fullPassWithCheck = firstFrame == 0L && frames == info.frameCount
        var inputEnded = false
        var outputEnded = false
        while (!outputEnded && (producedFrames < frames || fullPassWithCheck)) {
            checkPcmConversionNotInterrupted()
            var progressed = false
            if (!inputEnded) {
                // Non-blocking; when no input slot is free, the loop still polls for output.
                val inputIndex = activeCodec.dequeueInputBuffer(0L)
                if (inputIndex >= 0) {
                    val input = activeCodec.getInputBuffer(inputIndex)
                        ?: throw IOException("Missing FLAC decoder input")
                    input.clear()
                    val sampleSize = extractor.readSampleData(input, 0)
                    // A negative size means the extractor is exhausted, and an empty end-of-stream
                    // buffer is then queued so the decoder drains.
                    inputEnded = sampleSize < 0
                    activeCodec.queueInputBuffer(
                        inputIndex,
                        0,
                        sampleSize.coerceAtLeast(0),
                        if (inputEnded) 0L else extractor.sampleTime,
                        if (inputEnded) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0,
                    )
                    if (!inputEnded) extractor.advance()
                    progressed = true
                }
            }
            // Waits up to 10 ms. Other negative codes fall through and count as no progress.
            when (val outputIndex = activeCodec.dequeueOutputBuffer(bufferInfo, 10_000L)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    activeCodec.outputFormat.validatePcmFormat()
                    progressed = true
                }
                in 0..Int.MAX_VALUE -> {
                    try {
                        val output = activeCodec.getOutputBuffer(outputIndex)
                            ?: throw IOException("Missing FLAC decoder output")
                        val frameBytes = info.channelCount * 2
                        if (bufferInfo.size % frameBytes != 0) {
                            throw IOException("Unaligned FLAC decoder output")
                        }
                        // Rounds to absorb microsecond truncation; for example, 23219 µs at 44100
                        // Hz gives 1023.96, which becomes 1024.
                        val blockStart = (bufferInfo.presentationTimeUs.toDouble() * info.sampleRate / 1_000_000.0)
                            .roundToLong()
                        val outputFrames = bufferInfo.size / frameBytes
                        if (blockStart < 0L || blockStart > info.frameCount - outputFrames) {
                            throw IOException("FLAC exceeds its declared sample count")
                        }
                        val requested = firstFrame + producedFrames
                        // For a block at 4096 and a request at 5000, 904 frames are skipped. A
                        // block wholly before the request is clamped to skip everything and
                        // consumes nothing.
                        val skip = (requested - blockStart).coerceIn(0L, outputFrames.toLong()).toInt()
                        // A block starting after the next needed frame means audio is missing.
                        if (blockStart > requested && outputFrames > 0) throw IOException("FLAC decoder skipped audio")
                        val consumable = minOf(
                            (outputFrames - skip).toLong(),
                            frames - producedFrames,
                        ).toInt()
                        if (consumable > 0) {
                            checkPcmConversionNotInterrupted()
                            // The window honours bufferInfo.offset and exposes only the consumable
                            // frames.
                            output.position(bufferInfo.offset + skip * frameBytes)
                            output.limit(bufferInfo.offset + (skip + consumable) * frameBytes)
                            val length = output.remaining()
                            val scratch = codecScratch
                                ?.takeIf { it.size >= length }
                                ?: ByteArray(length)
                            output.get(scratch, 0, length)
                            consume(scratch, 0, length)
                            codecScratch = scratch
                            producedFrames += consumable
                        }
                        outputEnded =
                            bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    } catch (error: Throwable) {
                        // The output buffer is returned to the codec even on failure so it is not
                        // leaked.
                        try {
                            activeCodec.releaseOutputBuffer(outputIndex, false)
                        } catch (releaseError: Throwable) {
                            if (releaseError !== error) error.addSuppressed(releaseError)
                        }
                        throw error
                    }
                    activeCodec.releaseOutputBuffer(outputIndex, false)
                    progressed = true
                }
            }
            if (progressed) {
                deadline = System.nanoTime() + 30_000_000_000L
            } else if (System.nanoTime() > deadline) {
                throw IOException("FLAC decoder timed out")
            }
        }
        // Output ended before enough frames were produced.
        if (producedFrames != frames) throw IOException("Truncated FLAC audio: $producedFrames of $frames frames")
    }

    @Throws(IOException::class)
    fun readRawFrames(
        firstFrame: Long,
        frames: Long,
        consume: (ByteArray, Int, Int) -> Unit,
    ) {
        val channels = info.channelCount
        val frameBytes = channels * 2
        val buffer = rawBuffer
        val decoded = buffer.array()
        // Serve the request from the last extracted block when it fully covers it.
        if (
            (firstFrame != 0L || frames != info.frameCount) &&
            rawBlockStart >= 0L &&
            firstFrame >= rawBlockStart &&
            frames >= 0L &&
            frames <= rawBlockFrames - (firstFrame - rawBlockStart)
        ) {
            // Whole-file reads never take this shortcut, so they still reach the trailing-sample
            // check.
            checkPcmConversionNotInterrupted()
            // A cached block at 4096 with a stereo request at 4200 starts at byte (4200 - 4096) *
            // 4 = 416.
            consume(
                decoded,
                (firstFrame - rawBlockStart).toInt() * frameBytes,
                frames.toInt() * frameBytes,
            )
            return
        }
        // Invalidated first because the loop overwrites rawBuffer.
        rawBlockStart = -1L
        rawBlockFrames = 0
        extractor.seekTo(1_000_000L * firstFrame / info.sampleRate, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        var produced = 0L
        var hasSample = true
        while (produced < frames && hasSample) {
            checkPcmConversionNotInterrupted()
            buffer.clear()
            val blockTime = extractor.sampleTime
            val size = extractor.readSampleData(buffer, 0)
            checkPcmConversionNotInterrupted()
            when {
                // A negative size or time ends the stream; any shortfall is reported after the
                // loop.
                size < 0 || blockTime < 0L -> break
                // A block must fit the buffer and hold whole frames.
                size == 0 || size > decoded.size || size % frameBytes != 0 ->
                    throw IOException("Invalid decoded FLAC block")
            }
            val blockStart = (blockTime.toDouble() * info.sampleRate / 1_000_000.0).roundToLong()
            val blockFrames = size / frameBytes
            if (blockStart < 0L || blockStart > info.frameCount - blockFrames) {
                throw IOException("FLAC exceeds its declared sample count")
            }
            val requested = firstFrame + produced
            if (blockStart <= requested) {
                // Cached only after the block's data is in the buffer and validated.
                rawBlockStart = blockStart
                rawBlockFrames = blockFrames
                val skip = (requested - blockStart).coerceIn(0L, blockFrames.toLong()).toInt()
                val consumable = minOf((blockFrames - skip).toLong(), frames - produced).toInt()
                if (consumable > 0) {
                    consume(decoded, skip * frameBytes, consumable * frameBytes)
                    produced += consumable
                }
            } else {
                throw IOException("FLAC extractor skipped audio")
            }
            // advance returns false after the last sample, which stops the loop and feeds the
            // trailing check.
            hasSample = extractor.advance()
        }
        if (produced != frames) throw IOException("Truncated FLAC audio: $produced of $frames frames")
        // After exactly frameCount frames, any remaining sample means the file holds more audio
        // than declared.
        if (
            firstFrame == 0L && frames == info.frameCount && hasSample
        ) throw IOException("FLAC has undeclared trailing samples")
    }

    override fun close() {
        // Repeated calls are no-ops, and later reads fail their closed check.
        if (closed) return
        closed = true
        // The first release error is thrown, and any later different one is attached as
        // suppressed.
        var failure: Throwable? = null
        codecScratch = null
        try {
            codec?.release()
        } catch (error: Throwable) {
            failure = error
        }
        try {
            extractor.release()
        } catch (error: Throwable) {
            if (failure == null) {
                failure = error
            } else if (error !== failure) {
                failure.addSuppressed(error)
            }
        }
        if (failure != null) throw failure
    }

    /**
     * A format without the PCM encoding key passes, but rate and channel count must always equal
     * the header's.
     */
    fun MediaFormat.validatePcmFormat() {
        if (
            getInteger(MediaFormat.KEY_SAMPLE_RATE) != info.sampleRate ||
            getInteger(MediaFormat.KEY_CHANNEL_COUNT) != info.channelCount ||
            (
                containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                    getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT
                )
        ) {
            throw IOException("FLAC decoder changed PCM precision or geometry: $this")
        }
    }
}
