/*
 * Reading helpers shared by previews, trims and recompression: exact positional reads from a
 * FileChannel, the WAV header parse that locates the PCM data, millisecond-to-frame ranges of a
 * recording, and 16-bit reads of a recording or a timeline lease.
 */
package app.garravan.reverb

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlin.math.floor
import kotlin.math.roundToLong

/** Reads exactly size bytes at position into target from its start, or throws EOFException. */
@JvmName("channelRequireReadAt")
internal fun FileChannel.requireReadAt(position: Long, target: ByteBuffer, size: Int) {
    target.clear()
    target.limit(size)
    var done = 0
    while (done < size) {
        checkPcmConversionNotInterrupted()
        val read = read(target, position + done)
        if (read < 0) throw EOFException("Recording ended before ${position + size}")
        done += read
    }
}

@JvmName("channelRequireReadAt")
internal fun FileChannel.requireReadAt(position: Long, target: ByteArray, size: Int) =
    requireReadAt(position, ByteBuffer.wrap(target), size)

internal fun requireReadAt(channel: FileChannel, position: Long, target: ByteBuffer, size: Int) =
    channel.requireReadAt(position, target, size)

internal fun requireReadAt(channel: FileChannel, position: Long, target: ByteArray, size: Int) =
    channel.requireReadAt(position, target, size)

/**
 * Walks the RIFF chunks for "fmt " and "data". PCM (1), IEEE float (3) and extensible (0xFFFE)
 * headers of 8/16-bit integer or 32-bit float samples are accepted; anything else is an
 * IOException. The data size is clipped to the file, so an unfinished header still reads.
 */
@JvmName("channelReadWavPcmLayout")
internal fun FileChannel.readWavPcmLayout(): WavPcmLayout {
    val header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
    requireReadAt(0L, header, 12)
    if (header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) throw IOException("Not a WAV file")
    val chunk = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
    var position = 12L
    var format: PcmSampleFormat? = null
    var sampleRate = 0
    var channels = 0
    val fileSize = size()
    while (position + 8 <= fileSize) {
        requireReadAt(position, chunk, 8)
        val id = chunk.getInt(0)
        val length = chunk.getInt(4).toLong() and 0xffffffffL
        val body = position + 8
        when (id) {
            0x20746d66 -> { // "fmt "
                requireReadAt(body, chunk, minOf(length, 40L).toInt().coerceAtLeast(16))
                var tag = chunk.getShort(0).toInt() and 0xffff
                channels = chunk.getShort(2).toInt() and 0xffff
                sampleRate = chunk.getInt(4)
                val bits = chunk.getShort(14).toInt() and 0xffff
                if (tag == 0xFFFE && length >= 26) tag = chunk.getShort(24).toInt() and 0xffff
                format = when {
                    tag == 1 && bits == 8 -> PcmSampleFormat.PCM_8
                    tag == 1 && bits == 16 -> PcmSampleFormat.PCM_16
                    tag == 3 && bits == 32 -> PcmSampleFormat.PCM_FLOAT
                    else -> throw IOException("Unsupported WAV encoding $tag/$bits")
                }
            }
            0x61746164 -> { // "data"
                val sampleFormat = format ?: throw IOException("WAV data before its format")
                if (channels <= 0 || sampleRate <= 0) throw IOException("Invalid WAV format")
                val available = (fileSize - body).coerceAtLeast(0L)
                val dataBytes = if (length == 0L || length == 0xffffffffL) available else minOf(length, available)
                return WavPcmLayout(sampleRate, channels, sampleFormat, body, dataBytes)
            }
        }
        position = body + length + (length and 1L)
    }
    throw IOException("WAV file has no data")
}

/** The WAV layout, or null when the channel holds no readable WAV. */
internal fun readWavPcmLayout(channel: FileChannel): WavPcmLayout? =
    try {
        channel.readWavPcmLayout()
    } catch (_: IOException) {
        null
    }

/** The frame at millis: rounded down (FLOOR) or to the nearest frame. */
fun recordingFrameAtMillis(millis: Long, sampleRate: Int, rounding: RecordingFrameRounding): Long {
    val exact = millis.toDouble() * sampleRate / 1_000.0
    return if (rounding == RecordingFrameRounding.FLOOR) floor(exact).toLong() else exact.roundToLong()
}

/** The frames between two times in seconds, rounded as rounding says and clamped to the file. */
internal fun recordingShuttleFrameRange(
    startSeconds: Double,
    endSeconds: Double,
    sampleRate: Int,
    frameCount: Long,
    rounding: RecordingFrameRounding,
): PcmPreviewFrameRange {
    fun frame(seconds: Double): Long {
        if (!seconds.isFinite()) return if (seconds > 0) frameCount else 0L
        val exact = seconds * sampleRate
        val frame = if (rounding == RecordingFrameRounding.FLOOR) floor(exact).toLong() else exact.roundToLong()
        return frame.coerceIn(0L, frameCount.coerceAtLeast(0L))
    }
    val first = frame(startSeconds)
    return PcmPreviewFrameRange(first, frame(endSeconds).coerceAtLeast(first))
}

/** The frames between two millisecond times of a recording, clamped to the file. */
internal fun previewFrameRange(
    startMillis: Int,
    endMillis: Int,
    sampleRate: Int,
    frameCount: Long,
    rounding: RecordingFrameRounding,
): PcmPreviewFrameRange {
    val first = recordingFrameAtMillis(startMillis.toLong(), sampleRate, rounding).coerceIn(0L, frameCount.coerceAtLeast(0L))
    val end = recordingFrameAtMillis(endMillis.toLong(), sampleRate, rounding).coerceIn(first, frameCount.coerceAtLeast(first))
    return PcmPreviewFrameRange(first, end)
}

/** Converts a whole lease to 16-bit PCM at targetSampleRate into output; returns the bytes. */
internal fun readRangePcm16(
    lease: PersistentAudioChunkStore.RangeLease,
    targetSampleRate: Int,
    channelCount: Int,
    output: ByteArrayOutputStream,
): Long = lease.readNormalized(
    targetSampleRate, channelCount, pcm16FrameBytes(channelCount) * 1200, StreamConsumer(output),
).sampleBytes

/**
 * frames frames from firstFrame as interleaved 16-bit PCM in the recording's own rate and
 * channels: decoded FLAC as it comes, WAV read at its offset and re-encoded when not 16-bit.
 */
internal fun RecordingPcm16Reader.readFramesPcm16(firstFrame: Long, frames: Int): ByteArray {
    check(!closed) { "Recording PCM reader is closed" }
    flac?.let { return it.range(frames, firstFrame) }
    val raw = ByteArray(layout.frameBytes * frames)
    channel.requireReadAt(layout.dataOffsetBytes + firstFrame * layout.frameBytes, raw, raw.size)
    if (layout.sampleFormat == PcmSampleFormat.PCM_16) return raw
    val samples = frames * layout.channelCount
    val output = ByteArray(samples * 2)
    val bytes = layout.sampleFormat.bytesPerSample
    for (sample in 0 until samples) {
        PcmNormalizer.encodeSample(
            output, sample * 2, PcmNormalizer.decodeSample(raw, sample * bytes, layout.sampleFormat),
            PcmSampleFormat.PCM_16,
        )
    }
    return output
}
