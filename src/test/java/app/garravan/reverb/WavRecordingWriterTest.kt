/*
 * Each test writes 8 bytes of 16-bit PCM through createRecordingAudioWriter into the saved
 * recordings directory, closes the writer, and reads the file back from disk. The first test
 * checks the little-endian header fields at their fixed offsets, the payload copy and the
 * fingerprint that verify returns. The second test alters one payload byte on disk, leaves the
 * header alone, and expects verify to throw.
 */
package app.garravan.reverb

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A WAV save writes a complete RIFF file that verify accepts, and only as written. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class WavRecordingWriterTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Returns the writer together with its file. The writer is closed before the caller reads the
     * file, so every header field is final when it is checked.
     */
    private fun write(name: String, samples: ByteArray): Pair<RecordingAudioWriter, File> {
        val file = File(getSavedRecordingsDirectory(context), name)
        val target = RecordingOutputTarget(
            id = file.absolutePath,
            storageType = RecordingStorageType.FILE,
            directoryId = file.parent!!,
            displayName = name,
            mimeType = ExportFormat.WAV.outputMimeType,
            file = file,
        )
        // The 8_000 and 2 passed here come back as the sample rate at offset 24 and the channel
        // count at offset 22.
        val writer = createRecordingAudioWriter(context, target, ExportFormat.WAV, 8_000, 2, PcmSampleFormat.PCM_16, 0)
        writer.write(samples, 0, samples.size)
        writer.close()
        return writer to file
    }

    @Test
    fun closedWavCarriesItsSizesAndVerifies() {
        val samples = ByteArray(8) { (it + 1).toByte() }
        val (writer, file) = write("take.wav", samples)
        val bytes = file.readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte header plus the 8 payload bytes gives 52 bytes.
        assertEquals(44 + 8, bytes.size)
        assertEquals("RIFF", String(bytes, 0, 4, Charsets.US_ASCII))
        // The RIFF size excludes the first 8 bytes: 52 − 8 = 44, which is 36 + 8.
        assertEquals(36 + 8, header.getInt(4))
        assertEquals(2, header.getShort(22).toInt())
        assertEquals(8_000, header.getInt(24))
        // The data chunk's size field at offset 40 holds the payload length alone.
        assertEquals(8, header.getInt(40))
        assertArrayEquals(samples, bytes.copyOfRange(44, bytes.size))
        val fingerprint = writer.verify(context) {}
        // The 52 counted bytes are the whole file, header included.
        assertEquals(52L, fingerprint.digest.byteCount)
        assertEquals(resolvePathIdentity(file, PathIdentityKind.FILE), fingerprint.fileKey)
    }

    @Test(expected = IOException::class)
    fun verifyRejectsAFileChangedAfterWriting() {
        val (writer, file) = write("changed.wav", ByteArray(8) { 1 })
        // Offset 50 lies in the payload (44..51), so the header stays well formed and only the
        // content differs from what was written.
        file.writeBytes(file.readBytes().also { it[50] = 9 })
        writer.verify(context) {}
    }
}
