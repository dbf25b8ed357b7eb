/*
 * Stand-in for the host (Robolectric), not the app's code: the host's FLAC codec. A phone's
 * platform encodes audio/flac through MediaCodec, and its MediaExtractor reads a FLAC file as
 * blocks of 16-bit PCM (audio/raw), each with its time; Robolectric has neither.
 * FlacHostCodec.register() adds an audio/flac encoder to Robolectric's ShadowMediaCodec that hands
 * the PCM on to the served javaFlacEncoder (net.sourceforge.javaflacencoder); like the platform's,
 * it gives "fLaC" and the STREAMINFO block as csd-0 of its output format, then the frames.
 * FlacHostExtractorShadow, given to @Config(shadows), decodes a FLAC source with the served JFLAC
 * (org.jflac) into the blocks that the platform's extractor yields.
 */
package reverb.host

import android.media.AudioFormat
import android.media.MediaCrypto
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.Surface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.sourceforge.javaflacencoder.FLACEncoder
import net.sourceforge.javaflacencoder.FLACOutputStream
import net.sourceforge.javaflacencoder.StreamConfiguration
import org.jflac.FLACDecoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec

object FlacHostCodec {
    private const val BLOCK_FRAMES = 4096

    /** Each MediaCodec takes the Codec registered when it is created, so each gets its own. */
    @JvmStatic
    fun register() = ShadowMediaCodec.addEncoder(
        MediaFormat.MIMETYPE_AUDIO_FLAC,
        ShadowMediaCodec.CodecConfig(16_384, 16_384 + BLOCK_FRAMES * 8 * 2, Encoder()),
    )

    private class Encoder : ShadowMediaCodec.CodecConfig.Codec {
        private val encoder = FLACEncoder()
        private val encoded = ByteArrayOutputStream()
        private var channels = 1
        private var pendingFrames = 0

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            register()
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            encoder.setStreamConfiguration(
                StreamConfiguration(channels, BLOCK_FRAMES, BLOCK_FRAMES, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), 16),
            )
            encoder.setOutputStream(object : FLACOutputStream {
                override fun seek(pos: Long): Long = throw IOException("not seekable")
                override fun write(data: ByteArray, offset: Int, count: Int): Int = count.also { encoded.write(data, offset, count) }
                override fun size(): Long = encoded.size().toLong()
                override fun write(data: Byte) = encoded.write(data.toInt())
                override fun canSeek(): Boolean = false
                override fun getPos(): Long = encoded.size().toLong()
            })
            encoder.openFLACStream()
            // "fLaC" and the STREAMINFO block; its frame sizes left unknown (0), the padding after it dropped.
            val streamInfo = encoded.toByteArray().copyOf(42).also { it.fill(0, 12, 18) }
            encoded.reset()
            format.setByteBuffer("csd-0", ByteBuffer.wrap(streamInfo))
        }

        /** Whole blocks are encoded as they fill; the empty end-of-stream input flushes the rest. */
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val pcm = input.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            val frames = pcm.remaining() / (2 * channels)
            if (frames > 0) {
                encoder.addSamples(IntArray(frames * channels) { pcm.short.toInt() }, frames)
                pendingFrames += frames
                pendingFrames -= encoder.encodeSamples(encoder.fullBlockSamplesAvailableToEncode(), false)
            } else {
                encoder.encodeSamples(pendingFrames, true)
                pendingFrames = 0
            }
            output.put(encoded.toByteArray())
            encoded.reset()
        }
    }
}

@Implements(MediaExtractor::class)
class FlacHostExtractorShadow {
    private var format: MediaFormat? = null
    private val blockStarts = ArrayList<Long>()
    private val blocks = ArrayList<ByteArray>()
    private var index = 0

    @Implementation
    fun setDataSource(source: MediaDataSource) {
        val bytes = ByteArray(source.size.toInt())
        var read = 0
        while (read < bytes.size) {
            val count = source.readAt(read.toLong(), bytes, read, bytes.size - read)
            if (count <= 0) break
            read += count
        }
        val decoder = FLACDecoder(ByteArrayInputStream(bytes, 0, read))
        decoder.readMetadata()
        val info = decoder.streamInfo ?: throw IOException("Not a FLAC stream")
        var first = 0L
        while (true) {
            val frame = decoder.readNextFrame() ?: break
            val pcm = decoder.decodeFrame(frame, null)
            blockStarts += first
            blocks += pcm.data.copyOf(pcm.len)
            first += frame.header.blockSize
        }
        format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, info.sampleRate, info.channels).apply {
            setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        }
    }

    @Implementation
    fun getTrackCount(): Int = if (format == null) 0 else 1

    @Implementation
    fun getTrackFormat(track: Int): MediaFormat = MediaFormat(checkNotNull(format).also { require(track == 0) })

    @Implementation
    fun selectTrack(track: Int) {}

    /** Every block is a sync point. */
    @Implementation
    fun seekTo(timeUs: Long, mode: Int) {
        index = (blocks.indices.lastOrNull { time(it) <= timeUs } ?: 0)
    }

    @Implementation
    fun getSampleTime(): Long = if (index < blocks.size) time(index) else -1L

    @Implementation
    fun getSampleTrackIndex(): Int = if (index < blocks.size) 0 else -1

    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (index >= blocks.size) return -1
        val block = blocks[index]
        buffer.duplicate().apply { clear(); position(offset); put(block) }
        buffer.limit(offset + block.size).position(offset)
        return block.size
    }

    @Implementation
    fun advance(): Boolean = ++index < blocks.size

    @Implementation
    fun release() {
        format = null
        blocks.clear()
        blockStarts.clear()
    }

    private fun time(block: Int): Long = blockStarts[block] * 1_000_000L / checkNotNull(format).getInteger(MediaFormat.KEY_SAMPLE_RATE)
}
