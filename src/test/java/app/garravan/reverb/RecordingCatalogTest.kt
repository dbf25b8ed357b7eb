/*
 * Drives RecordingRepository's catalog against real files in the saved-recordings directory.
 * saveRecording writes a small file, describes it as a file-backed RecordingOutputTarget with its
 * path identity, builds the entity and registers it. The tests then rename, delete, change, remove
 * or move the file and check what refresh, listKnown, deleteBatch and moveAllToDirectory report.
 * resetAfterCorruption runs after every test, and the first test also calls it between saving and
 * refreshing, so the repository must read its rows back after that reset.
 */
package app.garravan.reverb

import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A saved recording is listed, renamed and deleted through the catalog. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RecordingCatalogTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun closeCatalog() = PcmStreamNormalizer().resetAfterCorruption()

    private fun saveRecording(name: String): RecordingEntity {
        val directory = getSavedRecordingsDirectory(context)
        // 4,044 bytes of counting values give the file a fixed, nonempty length that later tests
        // can change and detect.
        val file = File(directory, name).apply { writeBytes(ByteArray(4_044) { it.toByte() }) }
        // The id is the file's absolute path, which is why the tests rebuild the file as
        // File(saved.id).
        val target = RecordingOutputTarget(
            id = file.absolutePath,
            storageType = RecordingStorageType.FILE,
            directoryId = directory.absolutePath,
            displayName = name,
            mimeType = ExportFormat.WAV.outputMimeType,
            file = file,
            identity = resolvePathIdentity(file, PathIdentityKind.FILE).orEmpty(),
        )
        val entity = buildRecordingEntity(context, target, 1_000L, "WAV", file.length())
        // Registration is a suspend call, so it runs under runBlocking.
        return runBlocking { RecordingRepository.registerWithCopyOwner(entity, context) }
    }

    @Test
    fun savedRecordingIsListedRenamedAndDeleted() = runBlocking {
        val saved = saveRecording("take.wav")
        // The catalog outlives its connection, as it outlives the process.
        PcmStreamNormalizer().resetAfterCorruption()
        // After the reset, refresh must still list exactly the one saved row.
        assertEquals(listOf(saved.id), RecordingRepository.refresh(context).map { it.id })

        // Only the base name is given; the result keeps the ".wav" extension and the recording
        // gets a new id, since the file itself is moved.
        val renamed = RecordingRepository.rename(context, saved, "interview", 0L)
        assertEquals("interview.wav", renamed.displayName)
        assertFalse(File(saved.id).exists())
        assertTrue(File(renamed.id).exists())
        assertEquals(listOf("interview.wav"), RecordingRepository.listKnown(context).map { it.displayName })

        // deleteBatch reports one outcome per entity passed in; a complete removal also leaves no
        // file and no row for refresh to find.
        val result = RecordingRepository.deleteBatch(listOf(renamed), context)
        assertEquals(listOf(RecordingDeletionOutcome(renamed.id, DeletionDispositionKind.REMOVED_COMPLETELY)), result.outcomes)
        assertFalse(result.cleanupFailed)
        assertFalse(File(renamed.id).exists())
        assertTrue(RecordingRepository.refresh(context).isEmpty())
    }

    @Test
    fun recordingChangedOnDiskIsNotDeleted() = runBlocking {
        val saved = saveRecording("changed.wav")
        // Appending 10 bytes makes the file 4,054 bytes instead of the registered 4,044, so the
        // deletion keeps it: RETAINED, with both the file and the row still in place.
        File(saved.id).appendBytes(ByteArray(10))
        val result = RecordingRepository.deleteBatch(listOf(saved), context)
        assertEquals(listOf(RecordingDeletionOutcome(saved.id, DeletionDispositionKind.RETAINED)), result.outcomes)
        assertTrue(File(saved.id).exists())
        assertEquals(listOf(saved.id), RecordingRepository.listKnown(context).map { it.id })
    }

    @Test
    fun vanishedRecordingLeavesTheListOnRefresh() = runBlocking {
        val saved = saveRecording("gone.wav")
        File(saved.id).delete()
        // refresh hides the row while its file is missing.
        assertTrue(RecordingRepository.refresh(context).isEmpty())
        // The row is kept as missing, so the recording comes back when its file does.
        File(saved.id).writeBytes(ByteArray(4_044) { it.toByte() })
        assertEquals(listOf(saved.id), RecordingRepository.refresh(context).map { it.id })
    }

    @Test
    fun recordingsMovedToAPickedFolderLeaveNoCopyOfOneThatFailed() = runBlocking {
        saveRecording("kept.wav")
        // Removed outside the app before the list was refreshed, so its copy fails after the copy is created.
        File(saveRecording("gone.wav").id).delete()
        val folder = File(context.cacheDir, "picked")
        // install returns the tree uri, so every created document goes through PickedFolder's call
        // and openFile.
        val result = RecordingRepository.moveAllToDirectory(context, PickedFolder.install(folder))
        assertEquals(1, result.moved)
        assertEquals(1, result.failed)
        // Only kept.wav remains, so the document created for gone.wav must have been removed again
        // after its copy failed.
        assertEquals(listOf("kept.wav"), folder.list()!!.toList())
    }
}
