package app.garravan.reverb

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import android.view.inputmethod.EditorInfo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

/** A saved recording is listed when the user opens the Library from Home. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LibraryTest {
    @After
    fun closeCatalog() = PcmStreamNormalizer().resetAfterCorruption()

    /** A pull on the list reloads it: a recording whose file another app deleted leaves the list. */
    @Test
    fun pullDropsRowWhoseFileWasDeleted() {
        val activity = openLibrary()
        val root = activity.window.decorView
        File(getSavedRecordingsDirectory(RuntimeEnvironment.getApplication()), "interview.wav").delete()
        drag(root, root.width / 2f, root.height * 0.25f, root.width / 2f, root.height * 0.95f)
        settle(3_000)

        assertNull("on screen: ${labels(root)}", findLabelled(root, "interview.wav"))
    }

    /** An expanded row reads the recording's levels and draws them in its waveform. */
    @Test
    fun expandedRowDrawsWaveform() {
        val activity = openLibrary(wav(2))
        val root = activity.window.decorView
        tap(root, checkNotNull(findLabelled(root, "interview.wav")))
        settle(3_000)

        val waveform = checkNotNull(descendants(root).filterIsInstance<garravan.ui.components.waveform.ProgressiveWaveformView>().firstOrNull())
        val data = field(waveform, "data") as garravan.ui.components.waveform.ProgressiveWaveformData?
        val levels = data?.let { it.coarse.values.take(it.coarse.builtCount) }.orEmpty()
        assertTrue("levels: $levels", levels.isNotEmpty() && levels.max() > 0.1f)
    }

    /** Play in the expanded row plays the recording, Pause pauses it, and Play again resumes it where it paused. */
    @Test
    fun playAfterPauseResumesRecording() {
        val activity = openLibrary(wav(10))
        val root = activity.window.decorView
        playInExpandedRow(activity)
        assertTrue("${RecordingPlayback.state.value}", RecordingPlayback.state.value.playing)
        tapLabel(root, R.string.player_pause)
        val paused = RecordingPlayback.state.value
        tapLabel(root, R.string.player_play)
        settle(500)

        val state = RecordingPlayback.state.value
        assertTrue("paused: $paused, now: $state", !paused.playing && state.playing && state.positionMillis >= paused.positionMillis)
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.player_pause)))
        RecordingPlayback.stop(state.recording!!)
    }

    /** Holding the fine-seek puck pulled right moves the paused playhead on, and the time shown with it, which stays there on release. */
    @Test
    fun fineSeekDragMovesTimeShown() {
        val activity = openLibrary(wav(10))
        val root = activity.window.decorView
        playInExpandedRow(activity)
        tapLabel(root, R.string.player_pause)
        val player = checkNotNull(descendants(root).filterIsInstance<garravan.ui.reverb.ReverbLibraryPlayerView>().firstOrNull())
        val paused = player.startLabel.text.toString()
        // Held at the pull for three seconds, the paused playhead runs on by about two.
        var pulled = ""
        pullPuck(root, checkNotNull(findLabelled(root, activity.getString(R.string.player_play)))) { pulled = player.startLabel.text.toString() }

        assertNotEquals(paused, pulled)
        assertNotEquals("pulled to $pulled", paused, player.startLabel.text.toString())
        RecordingPlayback.stop(RecordingPlayback.state.value.recording!!)
    }

    /** Pulling the puck while playing pauses playback for the pull; on release it plays on from past where it paused. */
    @Test
    fun fineSeekDragWhilePlayingPausesThenResumes() {
        val activity = openLibrary(wav(10))
        val root = activity.window.decorView
        playInExpandedRow(activity)
        var held = RecordingPlayback.state.value
        pullPuck(root, checkNotNull(findLabelled(root, activity.getString(R.string.player_pause)))) { held = RecordingPlayback.state.value }

        val state = RecordingPlayback.state.value
        assertTrue("held: $held, now: $state", !held.playing && state.playing && state.positionMillis > held.positionMillis)
        RecordingPlayback.stop(state.recording!!)
    }

    /** Pulls the fine-seek puck half the window right, holds it three seconds, runs whileHeld and releases it. */
    private fun pullPuck(root: View, puck: Rect, whileHeld: () -> Unit) {
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, puck.exactCenterX(), puck.exactCenterY()))
        for (step in 1..8) {
            settle(16)
            root.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, puck.exactCenterX() + step * root.width / 16f, puck.exactCenterY()))
        }
        settle(3_000)
        whileHeld()
        root.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, puck.exactCenterX() + root.width / 2f, puck.exactCenterY()))
        settle(500)
    }

    /** Rename in a row's menu opens the inline field; the typed name, confirmed, renames the listed recording and its file. */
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

    /** Both rename fields report an edit typed again after their owner turned it down and kept the name. */
    @Test
    fun renameFieldsReportEditRetypedAfterOwnerKeptName() {
        val activity = launchHome()
        val style = app.garravan.reverb.nativeui.renameInheritedBody
        val configuration = app.garravan.reverb.nativeui.NativeSingleLineInputConfiguration(style, 0, 0, 0, 0, app.garravan.reverb.nativeui.NativeSingleLineImeContract())
        val sheetField = app.garravan.reverb.nativeui.ReverbSingleLineInputView(activity, activity.environment.viewEnvironment(), configuration)
        val sheetReports = mutableListOf<String>()
        sheetField.bind("interview", configuration, activity.environment.viewEnvironment(), { "interview" }, { sheetReports += it }, {})
        val inlineField = garravan.ui.reverb.ReverbSingleLineInputView(activity, activity.environment, garravan.ui.reverb.NativeSingleLineInputConfiguration(style, 0, 0, 0, 0, garravan.ui.reverb.NativeSingleLineImeContract()))
        val inlineReports = mutableListOf<String>()
        inlineField.editing.readCurrentRaw = { "interview" }
        inlineField.editing.onRawChanged = { inlineReports += it }
        inlineField.editing.acceptOwnerText("interview")
        // The owner keeps "interview" each time, so the field shows it again before the second "s".
        repeat(2) {
            sheetField.append("s")
            inlineField.append("s")
        }

        assertEquals(listOf(listOf("interviews", "interviews"), listOf("interviews", "interviews")), listOf(sheetReports, inlineReports))
    }

    /** Recording info in a row's menu shows the recording's details in place. */
    @Test
    fun infoFromMenuShowsRecordingDetails() {
        val activity = openLibrary()
        val root = activity.window.decorView
        chooseFromMenu(activity, R.string.recording_info)

        assertNotNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.recording_details_codec)))
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, "audio/wav"))
    }

    /** Delete hides the row behind a readable Undo card; Undo brings it back, and a delete left alone removes the file. */
    @Test
    fun deleteFromMenuOffersUndoThenRemovesFile() {
        val activity = openLibrary()
        val root = activity.window.decorView
        val file = File(getSavedRecordingsDirectory(RuntimeEnvironment.getApplication()), "interview.wav")
        chooseFromMenu(activity, R.string.delete_recording)
        assertNull(findLabelled(root, "interview.wav"))
        // The card's text reads against its fill.
        val card = checkNotNull(descendants(root).filterIsInstance<app.garravan.reverb.nativeui.ReverbLibraryUndoCard>().firstOrNull())
        val fill = (field(card.surface, "fillPaint") as android.graphics.Paint).color
        assertTrue(ColorUtils.calculateContrast(card.environment.palette.onSurface, fill) >= 4.5)
        tap(root, checkNotNull(findLabelled(root, activity.getString(R.string.undo))) { "on screen: ${labels(root)}" })
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, "interview.wav"))

        chooseFromMenu(activity, R.string.delete_recording)
        settle(8_000)
        assertNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.undo)))
        assertTrue(!file.exists())
    }

    /** Select in a row's menu enters selection mode, whose top bar deletes the selection. */
    @Test
    fun selectFromMenuShowsSelectionBarThatDeletes() {
        val activity = openLibrary()
        val root = activity.window.decorView
        chooseFromMenu(activity, R.string.recording_select)
        val count = activity.resources.getQuantityString(R.plurals.recordings_selected, 1, 1)
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, count))
        // Its Share/Delete group is filled with the theme's raised surface.
        val group = descendants(root).filterIsInstance<garravan.ui.reverb.ReverbSelectionTopBarLayout>().single().endGroup
        assertEquals((activity.environment.theme.palette as garravan.ui.components.NativeColorScheme).surfaceContainerHigh, group.getPaintedFillColor())

        tap(root, checkNotNull(findLabelled(root, activity.getString(R.string.delete_recording))) { "on screen: ${labels(root)}" })
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.recording_deleted)))
        assertNull(findLabelled(root, count))
        settle(8_000)
        assertTrue(!File(getSavedRecordingsDirectory(RuntimeEnvironment.getApplication()), "interview.wav").exists())
    }

    /** A delete that finds the file changed since it was listed keeps the recording and says why. */
    @Test
    fun failingDeleteSaysWhy() {
        val activity = openLibrary()
        val root = activity.window.decorView
        chooseFromMenu(activity, R.string.delete_recording)
        // Another app rewrites the file during the Undo window.
        val file = File(getSavedRecordingsDirectory(RuntimeEnvironment.getApplication()), "interview.wav").apply { writeBytes(ByteArray(10)) }

        // Once the Undo window ends, the delete finds the file changed and says so.
        val why = activity.getString(R.string.delete_error_target, "interview.wav", activity.getString(R.string.delete_error_changed))
        settleUntil(10_000) { findLabelled(root, why) != null }
        // The kept recording is listed again.
        assertTrue(file.exists())
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, "interview.wav"))
    }

    /** A Library with no recordings shows its empty state. */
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

    /** Share in a row's menu starts a chooser over a send of the recording's content URI, granted for reading, which opens to its bytes. */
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

    /** Share in the selection bar sends the selected recordings, saved in the shared Music/Reverb folder, through one chooser. */
    @Test
    fun shareOfTwoSelectedRecordingsInSharedFolder() {
        val app = RuntimeEnvironment.getApplication()
        // Saves go to Music/Reverb while the app may manage all files, as the host lets it.
        val folder = getSharedMusicRecordingsDirectory().apply { mkdirs() }
        val activity = openLibrary(folder = folder, names = listOf("interview.wav", "lecture.wav"))
        val root = activity.window.decorView
        chooseFromMenu(activity, R.string.recording_select)
        tap(root, checkNotNull(findLabelled(root, "lecture.wav")))
        tapLabel(root, R.string.share_recording)

        val chooser = checkNotNull(shadowOf(app).nextStartedActivity) { "on screen: ${labels(root)}" }
        val send = checkNotNull(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = checkNotNull(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
        val opened = uris.map { uri -> app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toList() } }.toSet()
        assertEquals(listOf("interview.wav", "lecture.wav").map { File(folder, it).readBytes().toList() }.toSet(), opened)
    }

    /** Trim in a row's menu opens its trim mode; each handle drags from its end, and Save copy writes the span between them. */
    @Test
    fun trimHandlesDragAndSaveCopyWritesTheirSpan() {
        val activity = openLibrary(wav(4))
        val root = activity.window.decorView
        chooseFromMenu(activity, R.string.trim_recording)
        // The row's foot reaches past the window's bottom edge: the user scrolls it into view.
        drag(root, root.width / 2f, 140f, root.width / 2f, 20f)
        settle(1_500)
        val timeline = checkNotNull(descendants(root).filterIsInstance<garravan.ui.reverb.PlayerTimeline>().firstOrNull())
        val at = IntArray(2).also(timeline::getLocationInWindow)
        val y = at[1] + timeline.height / 2f
        // The start handle from the left end to a quarter, the end handle from the right end to three quarters.
        drag(root, at[0] + 2f, y, at[0] + timeline.width * 0.25f, y)
        settle(500)
        drag(root, at[0] + timeline.width - 2f, y, at[0] + timeline.width * 0.75f, y)
        settle(500)
        val save = checkNotNull(findLabelled(root, activity.getString(R.string.trim_save_copy))) { "on screen: ${labels(root)}" }
        tap(root, save.exactCenterX(), save.exactCenterY())
        settle(3_000)

        assertNotNull("on screen: ${labels(root)}", findLabelled(root, "interview trim.wav"))
        val copy = File(getSharedMusicRecordingsDirectory(), "interview trim.wav")
        // 16-bit mono 8 kHz: two of the four seconds are 32,000 bytes after the 44-byte header.
        assertEquals(32_000.0, (copy.length() - 44).toDouble(), 1_600.0)
    }

    /** Long presses the row's body and taps the menu entry labelled label. */
    private fun chooseFromMenu(activity: MainActivity, label: Int) {
        val root = activity.window.decorView
        // The row's body, right of its leading icon (whose long press selects instead).
        val row = checkNotNull(findLabelled(root, "interview.wav"))
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, root.width / 2f, row.exactCenterY()))
        settle(700)
        root.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, root.width / 2f, row.exactCenterY()))
        settle(1_500)
        val text = activity.getString(label)
        val menu = checkNotNull(windows().lastOrNull { findLabelled(it, text) != null }) { "on screen: ${windows().flatMap(::labels)}" }
        tap(menu, checkNotNull(findLabelled(menu, text)))
    }

    /** A field that the view keeps to itself, read as its draw reads it. */
    private fun field(owner: Any, name: String): Any? = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun tap(root: View, target: Rect) {
        tap(root, target.exactCenterX(), target.exactCenterY())
        settle(1_500)
    }

    /** Expands interview.wav's row and taps Play; the host starts the playback service that Play started. */
    private fun playInExpandedRow(activity: MainActivity) {
        val root = activity.window.decorView
        tap(root, checkNotNull(findLabelled(root, "interview.wav")))
        tapLabel(root, R.string.player_play)
        settle(500)
    }

    /** RecordingOpenActivity offers a saved recording to the apps that view audio, through its content URI. */
    @Test
    fun openActivityOffersRecordingToViewers() {
        val app = RuntimeEnvironment.getApplication()
        giveHostSetup()
        val recording = registerRecording(File(getSavedRecordingsDirectory(app), "interview.wav"), ByteArray(4_044) { it.toByte() }, 1_000L)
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

    /**
     * Registers finished saves in folder (each name's bytes, the later ones a byte longer each) as
     * the save pipeline does, starts MainActivity past onboarding and opens the Library.
     */
    private fun openLibrary(
        bytes: ByteArray = ByteArray(4_044) { it.toByte() },
        folder: File = getSavedRecordingsDirectory(RuntimeEnvironment.getApplication()),
        names: List<String> = listOf("interview.wav"),
    ): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        giveHostSetup()
        names.forEachIndexed { index, name -> registerRecording(File(folder, name), bytes + ByteArray(index), (bytes.size - 44) / 16L) }

        val activity = launchHome()
        val root = activity.window.decorView
        assertNull(findLabelled(root, "interview.wav"))
        tap(root, checkNotNull(findLabelled(root, app.getString(R.string.files_tab))) { "on screen: ${labels(root)}" })
        return activity
    }

    /** A finished save of bytes as file, registered as the save pipeline registers it. */
    private fun registerRecording(file: File, bytes: ByteArray, durationMillis: Long): RecordingEntity {
        val app = RuntimeEnvironment.getApplication()
        file.writeBytes(bytes)
        val target = RecordingOutputTarget(
            id = file.absolutePath,
            storageType = RecordingStorageType.FILE,
            directoryId = file.parentFile!!.absolutePath,
            displayName = file.name,
            mimeType = ExportFormat.WAV.outputMimeType,
            file = file,
            identity = resolvePathIdentity(file, PathIdentityKind.FILE).orEmpty(),
        )
        return runBlocking { RecordingRepository.registerWithCopyOwner(buildRecordingEntity(app, target, durationMillis, "WAV", file.length()), app) }
    }

    /** Seconds of a 440 Hz tone at half scale as a 16-bit mono 8 kHz WAV file's bytes. */
    private fun wav(seconds: Int): ByteArray {
        val size = seconds * 16_000
        val out = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8_000).putInt(16_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(size)
        repeat(size / 2) { out.putShort((16_000 * kotlin.math.sin(2 * Math.PI * 440 * it / 8_000)).toInt().toShort()) }
        return out.array()
    }

    /** Two touch samples with one timestamp give the list no fling, not one at the maximum speed. */
    @Test
    fun samplesWithOneTimestampGiveNoFlingVelocity() {
        val tracker = garravan.ui.input.pointer.util.VelocityTracker1D()
        tracker.addDataPoint(0f, 1_000L)
        tracker.addDataPoint(40f, 1_000L)

        assertEquals(0f, tracker.calculateVelocity(8_000f), 0f)
    }
}
