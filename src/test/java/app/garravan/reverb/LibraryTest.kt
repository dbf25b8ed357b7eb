package app.garravan.reverb

import android.graphics.Rect
import android.view.View
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Library job 14: a saved recording is listed when the user opens the Library from Home. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LibraryTest {
    @After
    fun closeCatalog() = PcmStreamNormalizer().resetAfterCorruption()

    @Test
    fun openedLibraryListsSavedRecording() {
        val activity = openLibrary()
        val root = activity.window.decorView
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, "interview.wav"))
    }

    /** Job 16: a finger tap on a row expands it into the inline player. */
    @Test
    fun tappedRowExpandsInlinePlayer() {
        val activity = openLibrary()
        val root = activity.window.decorView
        assertNull(findLabelled(root, activity.getString(R.string.player_play)))
        tap(root, checkNotNull(findLabelled(root, "interview.wav")))

        assertNotNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.player_play)))
    }

    private fun tap(root: View, target: Rect) {
        tap(root, target.exactCenterX(), target.exactCenterY())
        settle(1_500)
    }

    /** Registers a finished WAV as the save pipeline does, starts MainActivity past onboarding and opens the Library. */
    private fun openLibrary(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        giveHostSetup()
        // A finished save, as the save pipeline registers it.
        val directory = getSavedRecordingsDirectory(app)
        val file = File(directory, "interview.wav").apply { writeBytes(ByteArray(4_044) { it.toByte() }) }
        val target = RecordingOutputTarget(
            id = file.absolutePath,
            storageType = RecordingStorageType.FILE,
            directoryId = directory.absolutePath,
            displayName = file.name,
            mimeType = ExportFormat.WAV.outputMimeType,
            file = file,
            identity = resolvePathIdentity(file, PathIdentityKind.FILE).orEmpty(),
        )
        runBlocking { RecordingRepository.registerWithCopyOwner(buildRecordingEntity(app, target, 1_000L, "WAV", file.length()), app) }

        val activity = launchHome()
        val root = activity.window.decorView
        assertNull(findLabelled(root, "interview.wav"))
        tap(root, checkNotNull(findLabelled(root, app.getString(R.string.files_tab))) { "on screen: ${labels(root)}" })
        return activity
    }
}
