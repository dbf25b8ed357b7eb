package app.garravan.reverb

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer

/** The start after onboarding: MainActivity opens on Home, with its capture and Library controls. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainActivityTest {
    @After
    fun closeCatalog() = PcmStreamNormalizer().resetAfterCorruption()

    @Test
    fun launchShowsHomeControls() {
        val app = RuntimeEnvironment.getApplication()
        val root = launchHome().window.decorView
        for (label in listOf(R.string.record_all_memory, R.string.export_range_title, R.string.files_tab)) {
            assertNotNull("Home shows ${app.getString(label)}; on screen: ${labels(root)}", findLabelled(root, app.getString(label)))
        }
    }

    /** Without the microphone, Home's permission placeholder says why it shows. */
    @Test
    fun permissionPlaceholderShowsItsMessage() {
        val app = RuntimeEnvironment.getApplication()
        giveHostSetup()
        RecorderPreferences.getRecorderPreferences(app).edit().putBoolean(PrefKey.ONBOARDING_SHOWN, true).commit()
        ShadowChoreographer.setPaused(true)
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        settle(1_000)
        val message = app.getString(R.string.permission_required_message)
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, message))
    }

    /** With capture running on the one-shot buffer, Home's Save button writes a recording of it. */
    @Test
    fun homeSaveWritesRecording() {
        hearTone()
        try {
            val root = launchHome().window.decorView
            tapLabel(root, R.string.tap_to_start_buffer)
            settle(1_500)
            val shown = homeBufferBytes(root)
            tapLabel(root, R.string.record_all_memory)
            settle(1_500)
            val saved = getSharedMusicRecordingsDirectory().listFiles().orEmpty()
            assertTrue("a recording is written: ${saved.toList()}", saved.any { it.length() > 44 })
            // The whole buffer is saved: no less than Home showed before the tap, no more than it shows now.
            val data = saved.single().length() - 44
            assertTrue("$data bytes saved of $shown shown", data >= shown - 500 && data <= homeBufferBytes(root) + 500)
            // Capture stops here, so that no stop of it reaches the next test's main looper.
            tapLabel(root, R.string.tap_to_pause_buffer)
            // The durable save job is complete: retired from the journal, its entry kept only hidden.
            val job = DurableSaveJobs.state.value.single { job -> saved.any { it.absolutePath == job.publishedRecordingId } }
            assertTrue("$job", job.terminallyRetired && job.error == null)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    /**
     * While a Home save is in the service's hands its status offers Cancel, and cancelling
     * ends the save with no recording written and no failure shown.
     */
    @Test
    fun homeSaveCancelStopsTheSave() {
        hearTone()
        try {
            val activity = launchHome()
            val root = activity.window.decorView
            tapLabel(root, R.string.tap_to_start_buffer)
            settle(1_500)
            tapLabel(root, R.string.tap_to_pause_buffer)
            val before = savedRecordings()
            // A long save: the coordinator's materializer stays busy while the user taps Cancel.
            val coordinator = DurableSaveCoordinator.get(activity)
            val materializer = DurableSaveCoordinator::class.java.getDeclaredField("materializerLock")
                .apply { isAccessible = true }.get(coordinator)
            synchronized(materializer) {
                tapLabel(root, R.string.record_all_memory)
                tapLabel(root, R.string.cancel)
            }
            settle(2_000)
            assertTrue("no recording is written", (savedRecordings() - before).isEmpty())
            assertNull("no failure is shown: ${labels(root)}", findLabelled(root, activity.getString(R.string.save_failed)))
        } finally {
            ShadowAudioRecord.clearSource()
            // The cancelled save stays in the static save-job list and in the journal of the static coordinator,
            // which would resume it in later tests: both are dropped with this test's app.
            DurableSaveJobs.state.value.forEach { DurableSaveJobs.presentation.remove(it.id) }
            DurableSaveCoordinator.instance = null
        }
    }

    /** On Home, tapping the blob of a buffer that is off opens Settings at that buffer. */
    @Test
    fun disabledBufferBlobOpensItsSettings() {
        val app = RuntimeEnvironment.getApplication()
        RecorderPreferences.setBufferAvailability(app, true, false)
        val root = launchHome().window.decorView
        tapLabel(root, R.string.buffer_loop)
        tapLabel(root, R.string.buffer_disabled)
        settle(1_000)
        assertNotNull("Settings opens: ${labels(root)}", findLabelled(root, app.getString(R.string.done)))
    }

    /**
     * Home's readout shows the fill of the buffer selected below it: the recording one-shot
     * buffer counts up, and selecting the empty looping buffer shows its own empty readout.
     */
    @Test
    fun homeReadoutFollowsSelectedBuffer() {
        hearTone()
        try {
            val root = launchHome().window.decorView
            tapLabel(root, R.string.tap_to_start_buffer)
            settle(3_000)
            val filling = labels(root)
            assertTrue("the one-shot readout counts up: $filling", filling.any { Regex("0:0[1-9]").matches(it) })
            tapLabel(root, R.string.buffer_loop)
            val looping = labels(root)
            assertTrue("the looping readout is empty: $looping", "0:00" in looping && looping.none { Regex("0:0[1-9]").matches(it) })
            tapLabel(root, R.string.buffer_one_shot)
            tapLabel(root, R.string.tap_to_pause_buffer)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    /** After Settings was opened by a downward drag on Home and closed, the next swipe across Home switches the buffer. */
    @Test
    fun homeSwipeAfterPanelDragSwitchesBuffer() {
        val activity = launchHome()
        val root = activity.window.decorView
        drag(root, root.width * 0.5f, root.height * 0.3f, root.width * 0.5f, root.height * 0.9f)
        settle(1_500)
        assertNotNull("Settings opens: ${labels(root)}", findLabelled(root, activity.getString(R.string.done)))
        activity.onBackPressedDispatcher.onBackPressed()
        settle(1_500)
        drag(root, root.width * 0.9f, root.height * 0.2f, root.width * 0.1f, root.height * 0.2f)
        settle(1_500)
        val controls = descendants(root).filterIsInstance<app.garravan.reverb.nativeui.ReverbHomeControls>().single()
        assertEquals(ReverbService.BufferSlot.LOOPING, controls.selectedBuffer)
    }

    /** The selected buffer's size as Home reads it out (for example "99.8 kB"), in bytes. */
    private fun homeBufferBytes(root: android.view.View): Double =
        labels(root).first { it.endsWith(" kB") }.removeSuffix(" kB").toDouble() * 1000

    private fun savedRecordings(): Set<java.io.File> = getSharedMusicRecordingsDirectory().listFiles().orEmpty().toSet()

    /** Home's range button opens the range editor, and its Save writes a recording of the chosen range. */
    @Test
    fun rangeEditorSaveWritesRecording() {
        hearTone()
        try {
            val root = launchHome().window.decorView
            tapLabel(root, R.string.tap_to_start_buffer)
            settle(1_500)
            tapLabel(root, R.string.tap_to_pause_buffer)
            val before = savedRecordings()
            tapLabel(root, R.string.export_range_title)
            settle(1_500)
            tapLabel(root, R.string.export)
            settle(1_500)
            val saved = savedRecordings() - before
            assertTrue("a recording is written: $saved; on screen: ${labels(root)}", saved.any { it.length() > 44 })
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    /**
     * Home's clear: the progress sheet's Cancel, tapped before the clear's first chunk, stops it;
     * Home tells that clearing was cancelled, and the buffer keeps its audio.
     */
    @Test
    fun homeClearCancelKeepsTheBuffer() {
        val app = RuntimeEnvironment.getApplication()
        // 4 chunks of audio from an earlier capture in the looping buffer.
        PersistentAudioChunkStore(java.io.File(app.noBackupFilesDir, "looping")).use { store ->
            repeat(4) { store.append(ByteArray(1 shl 20), 0, 1 shl 20, 48_000, 1, PcmSampleFormat.PCM_16) }
        }
        val root = launchHome().window.decorView
        val service = boundService()
        // The clear waits for its first step while the user confirms and then cancels it.
        fun tapInSheet(label: Int) = windows().last { findLabelled(it, app.getString(label)) != null }.let { sheet ->
            focusWindow(sheet)
            tapLabel(sheet, label)
        }
        synchronized(service.bufferClearLock) {
            tapLabel(root, R.string.buffer_loop)
            tapLabel(root, R.string.clear_buffer)
            tapInSheet(R.string.clear_buffer)
            tapInSheet(R.string.cancel)
        }
        settle(1_500)
        assertNotNull("on screen: ${windows().flatMap(::labels)}", windows().firstNotNullOfOrNull { findLabelled(it, app.getString(R.string.clear_buffer_cancelled)) })
        assertEquals(BufferClearPhase.CANCELLED, service.bufferClearStatus!!.phase)
        assertEquals(4, service.bufferClearStatus!!.remainingChunks)
    }
}
