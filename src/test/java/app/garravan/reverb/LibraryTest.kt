package app.garravan.reverb

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
        val activity = openLibrary(wavSecond())
        val root = activity.window.decorView
        val file = File(getSavedRecordingsDirectory(RuntimeEnvironment.getApplication()), "interview.wav")
        tap(root, checkNotNull(findLabelled(root, "interview.wav")))
        val play = checkNotNull(findLabelled(root, activity.getString(R.string.player_play))) { "on screen: ${labels(root)}" }
        tap(root, play.exactCenterX(), play.exactCenterY())
        settle(500)

        // Half of the one-second recording has played.
        val state = RecordingPlayback.state.value
        assertTrue("$state", state.playing && state.recording?.id == file.absolutePath && state.positionMillis >= 300)
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.player_pause)))
        RecordingPlayback.stop(state.recording!!)
    }

    /** Job 18: Rename in a row's menu opens the inline field; the typed name, confirmed, renames the listed recording and its file. */
    @Test
    fun renameFromMenuRenamesRecordingAndFile() {
        val activity = openLibrary()
        val root = activity.window.decorView
        chooseFromMenu(activity, R.string.rename_recording)
        val editor = checkNotNull(descendants(root).filterIsInstance<garravan.ui.reverb.ReverbSingleLineInputView>().firstOrNull()) { "on screen: ${labels(root)}" }
        // The keyboard types into the focused field, as an IME does.
        editor.requestFocus()
        val connection = checkNotNull(editor.onCreateInputConnection(EditorInfo()))
        connection.setSelection(0, editor.editableText.length)
        connection.commitText("meeting", 1)
        settle(200)
        // The field's Done button confirms the name.
        tap(root, checkNotNull(findLabelled(root, activity.getString(R.string.done))) { "on screen: ${labels(root)}" })
        settle(3_000)

        val directory = getSavedRecordingsDirectory(RuntimeEnvironment.getApplication())
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, "meeting.wav"))
        assertTrue(File(directory, "meeting.wav").isFile && !File(directory, "interview.wav").exists())
    }

    /** Job 19: Recording info in a row's menu shows the recording's details in place. */
    @Test
    fun infoFromMenuShowsRecordingDetails() {
        val activity = openLibrary()
        val root = activity.window.decorView
        chooseFromMenu(activity, R.string.recording_info)

        assertNotNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.recording_details_codec)))
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, "audio/wav"))
    }

    /** Job 20: Delete hides the row behind an Undo card; Undo brings it back, and a delete left alone removes the file. */
    @Test
    fun deleteFromMenuOffersUndoThenRemovesFile() {
        val activity = openLibrary()
        val root = activity.window.decorView
        val file = File(getSavedRecordingsDirectory(RuntimeEnvironment.getApplication()), "interview.wav")
        chooseFromMenu(activity, R.string.delete_recording)
        assertNull(findLabelled(root, "interview.wav"))
        tap(root, checkNotNull(findLabelled(root, activity.getString(R.string.undo))) { "on screen: ${labels(root)}" })
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, "interview.wav"))

        chooseFromMenu(activity, R.string.delete_recording)
        settle(8_000)
        assertNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.undo)))
        assertTrue(!file.exists())
    }

    /** Job 21: Select in a row's menu enters selection mode, whose top bar deletes the selection. */
    @Test
    fun selectFromMenuShowsSelectionBarThatDeletes() {
        val activity = openLibrary()
        val root = activity.window.decorView
        chooseFromMenu(activity, R.string.recording_select)
        val count = activity.resources.getQuantityString(R.plurals.recordings_selected, 1, 1)
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, count))

        tap(root, checkNotNull(findLabelled(root, activity.getString(R.string.delete_recording))) { "on screen: ${labels(root)}" })
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.recording_deleted)))
        assertNull(findLabelled(root, count))
    }

    /** Job 14: a Library with no recordings shows its empty state. */
    @Test
    fun emptyLibraryShowsEmptyState() {
        val app = RuntimeEnvironment.getApplication()
        giveHostSetup()
        val activity = launchHome()
        val root = activity.window.decorView
        // Saves of earlier tests in this JVM stay in the static save-job list, where they would be listed.
        DurableSaveJobs.state.value.forEach { DurableSaveJobs.presentation.remove(it.id) }
        tap(root, checkNotNull(findLabelled(root, app.getString(R.string.files_tab))) { "on screen: ${labels(root)}" })

        val status = descendants(root).filterIsInstance<garravan.ui.reverb.ReverbLibraryStatusView>().singleOrNull()
        assertTrue("status: $status, on screen: ${labels(root)}", status != null && status.isShown && status.mode == garravan.ui.reverb.LibraryBodyMode.EMPTY)
    }

    /** Job 22: Share in a row's menu starts a chooser over a send of the recording's content URI, granted for reading, which opens to its bytes. */
    @Test
    fun shareFromMenuSendsRecordingThroughChooser() {
        val app = RuntimeEnvironment.getApplication()
        val activity = openLibrary()
        chooseFromMenu(activity, R.string.share_recording)

        val chooser = checkNotNull(shadowOf(app).nextStartedActivity) { "on screen: ${labels(activity.window.decorView)}" }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = checkNotNull(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = checkNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        val file = File(getSavedRecordingsDirectory(app), "interview.wav")
        assertArrayEquals(file.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    /** Job 17: Trim in a row's menu opens its trim mode; Save copy writes the trimmed copy, which the Library lists. */
    @Test
    fun trimFromMenuSavesTrimmedCopy() {
        val activity = openLibrary(wavSecond())
        val root = activity.window.decorView
        chooseFromMenu(activity, R.string.trim_recording)
        // The row's foot reaches past the window's bottom edge: the user scrolls it into view.
        drag(root, root.width / 2f, 140f, root.width / 2f, 20f)
        settle(1_500)
        val save = checkNotNull(findLabelled(root, activity.getString(R.string.trim_save_copy))) { "on screen: ${labels(root)}" }
        tap(root, save.exactCenterX(), save.exactCenterY())
        settle(3_000)

        assertNotNull("on screen: ${labels(root)}", findLabelled(root, "interview trim.wav"))
    }

    /** Long presses the row's body and taps the menu entry labelled label. */
    private fun chooseFromMenu(activity: MainActivity, label: Int) {
        val root = activity.window.decorView
        // The row's body, right of its leading icon (whose long press selects instead).
        val row = checkNotNull(findLabelled(root, "interview.wav")).let { Rect(root.width / 2, it.top, root.width / 2, it.bottom) }
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(finger(down, MotionEvent.ACTION_DOWN, row))
        settle(700)
        root.dispatchTouchEvent(finger(down, MotionEvent.ACTION_UP, row))
        settle(1_500)
        val text = activity.getString(label)
        val menu = checkNotNull(windows().lastOrNull { findLabelled(it, text) != null }) { "on screen: ${windows().flatMap(::labels)}" }
        tap(menu, checkNotNull(findLabelled(menu, text)))
    }

    private fun descendants(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) yieldAll(descendants(view.getChildAt(i)))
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

    /** Job 23: RecordingOpenActivity offers a saved recording to the apps that view audio, through its content URI. */
    @Test
    fun openActivityOffersRecordingToViewers() {
        val app = RuntimeEnvironment.getApplication()
        giveHostSetup()
        val recording = registerInterview(ByteArray(4_044) { it.toByte() })
        launchHome()
        val opener = Robolectric.buildActivity(RecordingOpenActivity::class.java, RecordingOpenActivity.intentFor(app, recording)).setup()
        settle(1_000)
        // The window gains the input focus after it is drawn, as on a phone; only then is the chooser started.
        opener.windowFocusChanged(true)
        settle(1_000)

        val chooser = checkNotNull(shadowOf(app).nextStartedActivity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = checkNotNull(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(File(recording.id).readBytes(), app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
    }

    /** Registers a finished WAV as the save pipeline does, starts MainActivity past onboarding and opens the Library. */
    private fun openLibrary(bytes: ByteArray = ByteArray(4_044) { it.toByte() }): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        giveHostSetup()
        registerInterview(bytes)

        val activity = launchHome()
        val root = activity.window.decorView
        assertNull(findLabelled(root, "interview.wav"))
        tap(root, checkNotNull(findLabelled(root, app.getString(R.string.files_tab))) { "on screen: ${labels(root)}" })
        return activity
    }

    /** A finished save of bytes as interview.wav, registered as the save pipeline registers it. */
    private fun registerInterview(bytes: ByteArray): RecordingEntity {
        val app = RuntimeEnvironment.getApplication()
        val directory = getSavedRecordingsDirectory(app)
        val file = File(directory, "interview.wav").apply { writeBytes(bytes) }
        val target = RecordingOutputTarget(
            id = file.absolutePath,
            storageType = RecordingStorageType.FILE,
            directoryId = directory.absolutePath,
            displayName = file.name,
            mimeType = ExportFormat.WAV.outputMimeType,
            file = file,
            identity = resolvePathIdentity(file, PathIdentityKind.FILE).orEmpty(),
        )
        return runBlocking { RecordingRepository.registerWithCopyOwner(buildRecordingEntity(app, target, 1_000L, "WAV", file.length()), app) }
    }

    /** One second of silence as a 16-bit mono 8 kHz WAV file's bytes. */
    private fun wavSecond(): ByteArray = java.nio.ByteBuffer.allocate(44 + 16_000).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + 16_000).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(8_000).putInt(16_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(16_000).array()
}
