package app.garravan.reverb

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The capture buffer on disk: audio survives a crash, and a lease keeps what the buffer drops. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PersistentAudioChunkStoreTest {
    private val root: File = Files.createTempDirectory("chunks").toFile()

    /** One second of 48 kHz mono 16-bit PCM whose samples count up. */
    private val second = ByteArray(96_000).also { bytes ->
        for (frame in 0 until 48_000) {
            val sample = (frame % 30_000).toShort().toInt()
            bytes[frame * 2] = sample.toByte()
            bytes[frame * 2 + 1] = (sample shr 8).toByte()
        }
    }

    private fun PersistentAudioChunkStore.RangeLease.readAll(): ByteArray {
        val output = ByteArrayOutputStream()
        readNormalized(48_000, 1, 9_600) { bytes, offset, length -> output.write(bytes, offset, length); length }
        return output.toByteArray()
    }

    @Test
    fun audioLeftInAnOpenChunkIsReadAfterACrash() {
        PersistentAudioChunkStore(root).append(second, 0, second.size, 48_000, 1, PcmSampleFormat.PCM_16)
        // The first store is never sealed or closed, as when the process dies mid-capture.
        val reopened = PersistentAudioChunkStore(root)
        assertEquals(96_000L, reopened.payloadBytes)
        assertArrayEquals(second, checkNotNull(reopened.acquireRange(0.0, 1.0)).readAll())
    }

    @Test
    fun aChunkThatCannotBeOpenedIsKept() {
        PersistentAudioChunkStore(root).append(second, 0, second.size, 48_000, 1, PcmSampleFormat.PCM_16)
        // A chunk whose file cannot be opened for writing (here a folder in its place) is no proof of corruption.
        val unopenable = File(root, "chunk-7.pcm").apply { mkdir() }
        val reopened = PersistentAudioChunkStore(root)
        assertEquals(96_000L, reopened.payloadBytes)
        assertTrue(unopenable.exists())
    }

    @Test
    fun leasedAudioOutlivesRetention() {
        val store = PersistentAudioChunkStore(root)
        repeat(12) { store.append(second, 0, second.size, 48_000, 1, PcmSampleFormat.PCM_16) }
        val lease = checkNotNull(store.acquireRange(0.0, 1.0))
        store.retainLatestBytes(96_000L)
        assertEquals(96_000L, store.payloadBytes)
        assertArrayEquals(second, lease.readAll())
        lease.close()
        store.clear()
        assertEquals(0, root.listFiles()!!.size)
    }
}
