/*
 * Encodes 16-bit PCM into a FLAC file with a MediaCodec encoder. write queues whole frames, feeds
 * their bytes into an MD5 digest and drains encoded output into the seekable output. The first
 * codec configuration builds a header (marker, STREAMINFO and a vendor comment block), which is
 * written first and kept in prefix. close passes end-of-stream signalling, blocking drains and
 * header patching to the finalizer, which then releases the codec and closes the output. verify
 * works only after a close that succeeded, and abort marks the finalizer closed so a later close
 * does nothing.
 */
package app.garravan.reverb

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

internal class FlacAudioFileWriter(
    parcelContext: Context,
    private val target: RecordingOutputTarget,
    private val sampleRate: Int,
    private val channels: Int,
    private val level: Int
) : RecordingAudioWriter {

    private val codec: MediaCodec
    private val bufferInfo = MediaCodec.BufferInfo()
    private val pcmMd5 = MessageDigest.getInstance("MD5")
    private val encodedDigest = MessageDigest.getInstance("SHA-256")
    private val output: ParcelWavSeekableOutput
    private var prefix: ByteArray? = null
    private var encodedBytes = 0L
    private var eos = false
    private var closed = false
    private var failure: Throwable? = null
    private var finalEncodedDigest: ByteArray? = null
    private val finalizer = FlacEncoderFinalizer()
    override var totalSampleBytesWritten = 0L
        private set
    /**
     * Throws until the encoder has produced its configuration, because the header size is unknown
     * before then.
     */
    override val totalFileBytesWritten: Long get() { val header = checkNotNull(prefix); return header.size + encodedBytes }

    init {
        require(validFlacCompression(level))
        require(sampleRate in 1..655_350 && channels in 1..2)
        val createdCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_FLAC)
        try {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_FLAC, sampleRate, channels).apply {
                setInteger(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL, level)
                setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            }
            createdCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            createdCodec.start()
            output = openWavSeekableOutput(parcelContext, target, sampleRate, channels, PcmSampleFormat.PCM_16)
            codec = createdCodec
        } catch (exception: Throwable) {
            // Releases the codec if configuration or opening the output fails, and attaches any
            // release error to the original exception as suppressed.
            try { createdCodec.release() } catch (cleanup: Throwable) { if (cleanup !== exception) exception.addSuppressed(cleanup) }
            throw exception
        }
    }

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        // One frame is channels * 2 bytes, so stereo lengths must be multiples of 4 and mono
        // lengths multiples of 2.
        check(!closed && failure === null); require(offset >= 0 && length >= 0 && offset <= bytes.size - length && length % (channels * 2) == 0)
        var cursor = offset; val end = offset + length
        try {
            while (cursor < end) {
                val index = inputIndex(); val input = codec.getInputBuffer(index) ?: throw IOException("Missing FLAC encoder input"); input.clear()
                // Rounds down to whole frames; with 4099 bytes of room, stereo and 10000 bytes
                // left, chunk is 4096.
                val chunk = (minOf(input.remaining(), end - cursor) / (channels * 2)) * channels * 2
                if (chunk <= 0) throw IOException("FLAC encoder input is too small")
                input.put(bytes, cursor, chunk)
                // Presentation time in microseconds from frames already queued; 96000 stereo bytes
                // are 24000 frames, which is 500000 µs at 48000 Hz.
                codec.queueInputBuffer(index, 0, chunk, totalSampleBytesWritten / (channels * 2) * 1_000_000L / sampleRate, 0)
                pcmMd5.update(bytes, cursor, chunk); totalSampleBytesWritten += chunk; cursor += chunk
                // Zero timeout: takes whatever output is ready without waiting, until drain
                // reports nothing left.
                while (drain(0L)) { checkFlacExportNotInterrupted() }
            }
        } catch (exception: Throwable) { failure = exception; throw exception }
    }

    override fun verify(verifierContext: Context, interrupted: () -> Unit): StableOutputFingerprint {
        // Needs a close that succeeded, because the header and encoded digest only exist after
        // finalization.
        check(closed && failure === null); val header = checkNotNull(prefix)
        return verifyWavOutputTargetAndDigest(verifierContext, target, totalFileBytesWritten, header, header.size.toLong(), encodedBytes, checkNotNull(finalEncodedDigest), interrupted).also { fingerprint ->
            val key = fingerprint.fileKey ?: fingerprint.providerIdentity.orEmpty()
            val entity = buildRecordingEntity(verifierContext, target, 1, "FLAC", totalFileBytesWritten, key)
            val verifiedInfo: FlacInfo = withRecordingWavChannelIdentityGuard(verifierContext, entity, RecordingReadCleanup.Propagate) { channel ->
                readFlacInfoChannel(channel, header, interrupted)
            }
            // Checks interruption once more, then caches the FLAC info read back under the
            // fingerprint digest.
            interrupted(); VerifiedFlacMetadataCache.remember(fingerprint.digest, verifiedInfo)
        }
    }

    override fun abort(failure: Throwable) {
        if (closed) return; closed = true; this.failure = failure
        // If the finalizer has already run, it released the codec and closed the output itself.
        if (finalizer.closed) return; finalizer.closed = true
        try { codec.release() } catch (cleanup: Throwable) { if (cleanup !== failure) failure.addSuppressed(cleanup) }
        try { output.close() } catch (cleanup: Throwable) { if (cleanup !== failure) failure.addSuppressed(cleanup) }
    }

    override fun close() {
        if (closed) return; closed = true
        try {
            // The end-of-stream marker is an empty input buffer, and drain waits up to 10 ms per
            // call.
            finalizer.close(failure, { codec.queueInputBuffer(inputIndex(), 0, 0, totalSampleBytesWritten / (channels * 2) * 1_000_000L / sampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM) }, {
                eos }, { drain(10_000L) }, {
                val sampleFrames = totalSampleBytesWritten / (channels * 2)
                // The frame count must fit the 36-bit STREAMINFO field, and at least one encoded
                // byte must exist.
                val valid = sampleFrames in 1..0xFFFFFFFFFL && encodedBytes > 0
                if (!valid) throw IOException("FLAC output has no complete audio")
                val header = checkNotNull(prefix)
                // Sample rate (20 bits), channels - 1 (3 bits), 16-bit depth as 15 (5 bits), total frames (36 bits)
                val packed = sampleFrames or (sampleRate.toLong() shl 44) or ((channels - 1L) shl 41) or (15L shl 36)
                // Offset 18 skips the 4-byte marker, the 4-byte block header and the first 10
                // STREAMINFO bytes (block and frame sizes).
                ByteBuffer.wrap(header, 18, 8).order(ByteOrder.BIG_ENDIAN).putLong(packed)
                // The 16-byte PCM MD5 fills bytes 26 to 41, the end of STREAMINFO.
                val checksum = pcmMd5.digest(); checksum.copyInto(header, 26)
                checkFlacExportNotInterrupted()
                val channel = output.channel; val duplicate = output.channel
                // Overwrites the header written at the start; its size has not changed, so encoded
                // data is not shifted.
                channel.position(0); writeFlacOutputBuffer(output, ByteBuffer.wrap(header), null)
                // Truncation drops anything past header plus encoded bytes, then the data is
                // forced to storage.
                checkFlacExportNotInterrupted(); duplicate.truncate(totalFileBytesWritten); checkFlacExportNotInterrupted(); duplicate.force(true); checkFlacExportNotInterrupted()
                // Covers only encoded audio bytes; verify compares it against the file contents
                // after the header.
                finalEncodedDigest = encodedDigest.digest()
            }, codec::release, output::close)
        } catch (exception: Throwable) { failure = exception; throw exception }
    }

    // Waits up to 30 seconds for a free input buffer, draining output meanwhile.
    private fun inputIndex(): Int {
        val deadline = System.nanoTime() + 30_000_000_000L
        // Draining while waiting lets the encoder free input buffers; the 30-second deadline is
        // never extended.
        while (true) { checkFlacExportNotInterrupted(); val index = codec.dequeueInputBuffer(10_000L); if (index >= 0) return index; drain(10_000L); if (System.nanoTime() > deadline) throw IOException("FLAC encoder timed out") }
    }

    /**
     * Returns true after a format change or a handled output buffer, and false when no output is
     * ready.
     */
    private fun drain(timeout: Long): Boolean {
        val index = codec.dequeueOutputBuffer(bufferInfo, timeout)
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // duplicate() leaves the codec's buffer position untouched.
            val configBuffer = codec.outputFormat.getByteBuffer("csd-0"); if (configBuffer !== null) { config(ByteArray(configBuffer.remaining()).also { configBuffer.duplicate().get(it) }); return true }
        } else if (index < 0) return false
        else {
            try {
                val chunk = codec.getOutputBuffer(index) ?: throw IOException("Missing FLAC encoder output"); chunk.position(bufferInfo.offset); chunk.limit(bufferInfo.offset + bufferInfo.size)
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) config(ByteArray(bufferInfo.size).also(chunk::get))
                else if (chunk.hasRemaining()) { checkNotNull(prefix) { "FLAC encoder omitted STREAMINFO" }; encodedBytes += writeFlacOutputBuffer(output, chunk, encodedDigest).toLong() }
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eos = true
            } catch (exception: Throwable) {
                // Returns the buffer to the codec on the failure path as well, keeping the
                // original exception.
                try { codec.releaseOutputBuffer(index, false) } catch (cleanup: Throwable) { if (cleanup !== exception) exception.addSuppressed(cleanup) }
                throw exception
            }
            codec.releaseOutputBuffer(index, false)
        }
        return true
    }

    private fun config(value: ByteArray) {
        // Later configurations are ignored, which keeps the header size fixed for the rewrite in
        // close.
        if (prefix !== null) return
        // Accepts a bare 34-byte STREAMINFO, or a stream start from which bytes 8 to 41 are taken
        // past the marker and block header.
        val rawStreamInfo = when { value.size == 34 -> value; value.size >= 42 && value.copyOfRange(0, 4).contentEquals("fLaC".toByteArray(Charsets.US_ASCII)) -> value.copyOfRange(8, 42); else -> throw IOException("Invalid FLAC encoder configuration") }
        // "fLaC", then the STREAMINFO block header: not last, type 0, 34 bytes
        val streamInfo = "fLaC".toByteArray(Charsets.US_ASCII) + byteArrayOf(0, 0, 0, 34) + rawStreamInfo
        require(validFlacCompression(level))
        val vendor = "Reverb".toByteArray(Charsets.UTF_8)
        val comment = "REVERB_COMPRESSION_LEVEL=$level".toByteArray(Charsets.UTF_8)
        // Little-endian comment body: vendor length, vendor, count 1, comment length, comment;
        // level 5 gives 12 + 6 + 26 = 44 bytes.
        val body = ByteBuffer.allocate(12 + vendor.size + comment.size).order(ByteOrder.LITTLE_ENDIAN).putInt(vendor.size).put(vendor).putInt(1).putInt(comment.size).put(comment).array()
        // Last metadata block, type 4 (VORBIS_COMMENT), followed by its 24-bit length
        val header = streamInfo + (byteArrayOf(0x84.toByte(), (body.size ushr 16).toByte(), (body.size ushr 8).toByte(), body.size.toByte()) + body)
        prefix = header
        // Written without a digest, so the header counts in neither encodedBytes nor
        // encodedDigest.
        writeFlacOutputBuffer(output, ByteBuffer.wrap(header), null)
    }
}
