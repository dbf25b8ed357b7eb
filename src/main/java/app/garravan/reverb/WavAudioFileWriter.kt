/*
 * Writes a recording as a WAV file: a 44-byte RIFF/WAVE header (PCM, or IEEE float for 32-bit
 * float capture) followed by the interleaved samples. The header is written with empty sizes first
 * and completed on close, once the data size is known; close forces the file to storage. verify
 * reads the output back and checks it against what was written.
 * Also holds the output helpers both writers share: opening the target for writing from its start
 * and verifying the written object.
 */
package app.garravan.reverb

import android.content.Context
import android.media.AudioFormat
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

internal class WavAudioFileWriter(
    context: Context,
    private val target: RecordingOutputTarget,
    private val sampleRate: Int,
    private val channelCount: Int,
    private val sampleFormat: PcmSampleFormat,
) : RecordingAudioWriter {
    private val frameBytes = channelCount * sampleFormat.bytesPerSample
    private val output = openWavSeekableOutput(context, target, sampleRate, channelCount, sampleFormat)
    private val dataDigest = MessageDigest.getInstance("SHA-256")
    private var header = wavHeader(0L)
    private var finalDataDigest: ByteArray? = null
    private var closed = false
    private var failure: Throwable? = null

    override var totalSampleBytesWritten = 0L
        private set
    override val totalFileBytesWritten: Long get() = WAV_HEADER_BYTES + totalSampleBytesWritten

    init {
        try {
            writeFully(ByteBuffer.wrap(header))
        } catch (exception: Throwable) {
            try { output.close() } catch (cleanup: Throwable) { if (cleanup !== exception) exception.addSuppressed(cleanup) }
            throw exception
        }
    }

    override fun write(data: ByteArray, offset: Int, length: Int) {
        check(!closed && failure === null)
        require(offset >= 0 && length >= 0 && offset <= data.size - length && length % frameBytes == 0)
        // The RIFF sizes are 32-bit, so the data may not grow past 4 GiB less the header.
        if (totalSampleBytesWritten + length > 0xFFFF_FFFFL - WAV_HEADER_BYTES) {
            throw IOException("WAV output exceeds the 4 GiB format limit")
        }
        try {
            writeFully(ByteBuffer.wrap(data, offset, length))
            dataDigest.update(data, offset, length)
            totalSampleBytesWritten += length
        } catch (exception: Throwable) {
            failure = exception
            throw exception
        }
    }

    override fun verify(context: Context, verificationWork: () -> Unit): StableOutputFingerprint {
        check(closed && failure === null)
        return verifyWavOutputTargetAndDigest(
            context, target, totalFileBytesWritten, header, WAV_HEADER_BYTES, totalSampleBytesWritten,
            checkNotNull(finalDataDigest), verificationWork,
        )
    }

    override fun abort(cause: Throwable) {
        if (closed) return
        closed = true
        failure = cause
        try { output.close() } catch (cleanup: Throwable) { if (cleanup !== cause) cause.addSuppressed(cleanup) }
    }

    override fun close() {
        if (closed) return
        closed = true
        try {
            if (failure === null) {
                header = wavHeader(totalSampleBytesWritten)
                output.channel.position(0)
                writeFully(ByteBuffer.wrap(header))
                output.channel.truncate(totalFileBytesWritten)
                output.channel.force(true)
                finalDataDigest = dataDigest.digest()
            }
        } catch (exception: Throwable) {
            failure = exception
            try { output.close() } catch (cleanup: Throwable) { if (cleanup !== exception) exception.addSuppressed(cleanup) }
            throw exception
        }
        output.close()
    }

    private fun writeFully(buffer: ByteBuffer) {
        while (buffer.hasRemaining()) {
            if (output.channel.write(buffer) <= 0) throw IOException("WAV output stalled")
        }
    }

    private fun wavHeader(dataBytes: Long): ByteArray {
        val float = sampleFormat.encoding == AudioFormat.ENCODING_PCM_FLOAT
        return ByteBuffer.allocate(WAV_HEADER_BYTES.toInt()).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray(Charsets.US_ASCII)).putInt((36L + dataBytes).toInt())
            .put("WAVE".toByteArray(Charsets.US_ASCII))
            .put("fmt ".toByteArray(Charsets.US_ASCII)).putInt(16)
            .putShort(if (float) 3 else 1).putShort(channelCount.toShort())
            .putInt(sampleRate).putInt(sampleRate * frameBytes)
            .putShort(frameBytes.toShort()).putShort(sampleFormat.bitsPerSample.toShort())
            .put("data".toByteArray(Charsets.US_ASCII)).putInt(dataBytes.toInt())
            .array()
    }

    private companion object {
        const val WAV_HEADER_BYTES = 44L
    }
}

/**
 * Opens the output object of target for writing from its start, replacing what it held. The
 * format arguments describe the stream the caller will write and must be valid.
 */
internal fun openWavSeekableOutput(
    context: Context,
    target: RecordingOutputTarget,
    sampleRate: Int,
    channelCount: Int,
    sampleFormat: PcmSampleFormat,
): ParcelWavSeekableOutput {
    require(sampleRate > 0 && channelCount in 1..2 && sampleFormat.bytesPerSample > 0)
    val descriptor = when (target.storageType) {
        RecordingStorageType.FILE -> ParcelFileDescriptor.open(
            target.file ?: java.io.File(target.id),
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE,
        )
        else -> context.contentResolver.openFileDescriptor(target.uri ?: Uri.parse(target.id), "rwt")
            ?: throw IOException("Recording output is unavailable")
    }
    val output = ParcelWavSeekableOutput(ParcelFileDescriptor.AutoCloseOutputStream(descriptor))
    output.channel.position(0)
    return output
}

/**
 * Reads the written object of target back and checks that it has the expected size, starts with
 * header and that its headerBytes..end hold dataBytes bytes whose SHA-256 is dataDigest. Returns
 * its digest and identity: the path identity for files, the document identity otherwise.
 */
internal fun verifyWavOutputTargetAndDigest(
    context: Context,
    target: RecordingOutputTarget,
    totalFileBytes: Long,
    header: ByteArray,
    headerBytes: Long,
    dataBytes: Long,
    dataDigest: ByteArray,
    interrupted: () -> Unit,
): StableOutputFingerprint {
    val uri = target.uri ?: Uri.parse(target.id)
    val file = target.file ?: java.io.File(target.id)
    val input = when (target.storageType) {
        RecordingStorageType.FILE -> file.inputStream()
        else -> context.contentResolver.openInputStream(uri) ?: throw IOException("Recording output is unavailable")
    }
    val whole = MessageDigest.getInstance("SHA-256")
    val data = MessageDigest.getInstance("SHA-256")
    var position = 0L
    val start = ByteArray(headerBytes.toInt())
    input.use { stream ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            interrupted()
            val read = stream.read(buffer)
            if (read < 0) break
            whole.update(buffer, 0, read)
            val headerPart = (headerBytes - position).coerceIn(0L, read.toLong()).toInt()
            if (headerPart > 0) buffer.copyInto(start, position.toInt(), 0, headerPart)
            if (read > headerPart) data.update(buffer, headerPart, read - headerPart)
            position += read
        }
    }
    if (position != totalFileBytes || position - headerBytes != dataBytes) throw IOException("Recording output size changed")
    if (!start.contentEquals(header.copyOf(headerBytes.toInt()))) throw IOException("Recording output header changed")
    if (!data.digest().contentEquals(dataDigest)) throw IOException("Recording output content changed")
    val digest = CopyDigest(position, whole.digest())
    return if (target.storageType == RecordingStorageType.FILE) {
        StableOutputFingerprint(digest, resolvePathIdentity(file, PathIdentityKind.FILE), null)
    } else {
        StableOutputFingerprint(digest, null, resolveProviderRecordingIdentity(context, target.storageType, uri, target.identity))
    }
}
