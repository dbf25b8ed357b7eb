package app.garravan.reverb

import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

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

    /** Job 16: Play in the expanded row starts the playback service, which plays the recording. */
    @Test
    fun playInExpandedRowPlaysRecording() {
        val activity = openLibrary()
        val root = activity.window.decorView
        val app = RuntimeEnvironment.getApplication()
        val file = File(getSavedRecordingsDirectory(app), "interview.wav")
        // Robolectric's MediaPlayer plays what it is told a source holds: 5 s, prepared at once.
        val info = ShadowMediaPlayer.MediaInfo(5_000, 0)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), info)
        tap(root, checkNotNull(findLabelled(root, "interview.wav")))
        tap(root, checkNotNull(findLabelled(root, activity.getString(R.string.player_play))) { "on screen: ${labels(root)}" })

        // The system creates the service that Play started (ReverbService was started before it).
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        val intent = checkNotNull(started.lastOrNull { it.component?.className == RecordingPlaybackService::class.java.name }) { "started: $started" }
        Robolectric.buildService(RecordingPlaybackService::class.java, intent).create().startCommand(0, 1)
        settle(500)

        val state = RecordingPlayback.state.value
        assertTrue("$state", state.playing && state.recording?.id == file.absolutePath)
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.player_pause)))
        RecordingPlayback.stop(state.recording!!)
    }

    /** Jobs 18-22: a long press on a row opens its menu, whose first action renames the recording. */
    @Test
    fun longPressedRowOpensRecordingMenu() {
        val activity = openLibrary()
        val root = activity.window.decorView
        // The row's body, right of its leading icon (whose long press selects instead).
        val row = checkNotNull(findLabelled(root, "interview.wav")).let { Rect(root.width / 2, it.top, root.width / 2, it.bottom) }
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(finger(down, MotionEvent.ACTION_DOWN, row))
        settle(700)
        root.dispatchTouchEvent(finger(down, MotionEvent.ACTION_UP, row))
        settle(1_500)

        val rename = activity.getString(R.string.rename_recording)
        assertNotNull("on screen: ${windows().flatMap(::labels)}", windows().firstNotNullOfOrNull { findLabelled(it, rename) })
    }

    private fun finger(downTime: Long, action: Int, target: Rect): MotionEvent {
        val properties = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }
        val coords = MotionEvent.PointerCoords().apply { x = target.exactCenterX(); y = target.exactCenterY(); pressure = 1f; size = 1f }
        return MotionEvent.obtain(
            downTime, SystemClock.uptimeMillis(), action, 1, arrayOf(properties), arrayOf(coords),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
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
