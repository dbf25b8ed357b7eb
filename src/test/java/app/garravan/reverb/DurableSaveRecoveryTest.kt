package app.garravan.reverb

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Intent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** Saves and deletions that process death or an unavailable folder cut short are finished later. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DurableSaveRecoveryTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A process death: the thread stops where it is, and nothing after it runs. */
    private class ProcessDeath : Error()

    /**
     * The host's part: the user has granted all files access, so saves go to the shared Music
     * folder as files, and the microphone hears a tone.
     */
    @Before
    fun grantAccess() {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED,
        )
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        hearTone()
        // Each test is a new process; Robolectric keeps the save coordinator, its notifications and
        // the catalog that an earlier test's application opened.
        DurableSaveCoordinator.instance = null
        DurableSaveNotifications.started = false
        RecordingDatabase.instance = null
    }

    @After
    fun stopTone() = ShadowAudioRecord.clearSource()

    private fun staging() = getSharedMusicRecordingsDirectory().listFiles { f -> f.name.startsWith(".reverb-") }.orEmpty()

    private fun saved() = runBlocking { RecordingRepository.listKnown(app) }

    /** The process ends and starts again: its service and save coordinator go, and the system creates ReverbService anew. */
    private fun restart(before: ReverbService) {
        before.onDestroy()
        DurableSaveCoordinator.instance = null
        giveHostSetup()
    }

    /** Captures on the looping buffer from its tile and admits its last second as a save, as Home's save does. */
    private fun admitSave(): Pair<ReverbService, String> {
        val service = giveHostSetup()
        service.onStartCommand(
            Intent(app, ReverbService::class.java).setAction(ReverbService.ACTION_CAPTURE).putExtra(ReverbService.EXTRA_BUFFER_SLOT, 1), 0, 1,
        )
        // A second of sound reaches the buffer.
        Thread.sleep(1_500)
        settle(500)
        val request = DurableSaveRequest(
            "take", getOutputDirectoryId(app, null), ExportFormat.WAV, ExportCodec.PCM_16, RecorderPreferences.getConfiguredSampleRate(app),
            RecorderPreferences.getConfiguredChannelMode(app).channelCount.toInt(), RecorderPreferences.getConfiguredPcmSampleFormat(app), 5,
        )
        var id: String? = null
        service.acquireTimelineSnapshot(ReverbService.BufferSlot.LOOPING) { snapshot ->
            checkNotNull(snapshot).use {
                val range = checkNotNull(it.acquireRange(it.lease.durationSeconds - 1.0, it.lease.durationSeconds))
                id = DurableSaveCoordinator.get(app).admitLocked(range, request).id
                it.releaseChildRangeBestEffort(range)
            }
        }
        settleUntil { id != null }
        return service to id!!
    }

    @Test
    fun aSaveKilledMidWriteIsFinishedAtTheNextStart() {
        val (before, id) = admitSave()
        try {
            DurableSaveCoordinator.get(app).materialize(id, {}, {}, guard = { if (staging().isNotEmpty()) throw ProcessDeath() })
        } catch (_: ProcessDeath) {
        }
        assertTrue(staging().isNotEmpty())

        restart(before)
        settleUntil { saved().isNotEmpty() && !DurableSaveJournal(app).directory(id).exists() }
        assertTrue(File(saved().single().id).length() > 44)
        assertTrue(staging().isEmpty())
    }

    @Test
    fun aFailedSavesRetryWritesIt() {
        val (_, id) = admitSave()
        // The output folder is unavailable: a file stands where it belongs.
        val folder = getSharedMusicRecordingsDirectory().apply { deleteRecursively(); writeText("") }
        runCatching { DurableSaveCoordinator.get(app).materialize(id, {}, {}, {}) }
        val root = launchHome().window.decorView
        tapLabel(root, R.string.files_tab)
        // The start's own recovery fails the same way; then the folder comes back.
        settle(3_000)
        folder.delete()

        tapLabel(root, R.string.library_retry)
        settleUntil { saved().isNotEmpty() && !DurableSaveJournal(app).directory(id).exists() }
        assertTrue(File(saved().single().id).length() > 44)
        settle(1_500)
        // The failed notice of the save goes, and the open Library lists what the save wrote.
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
        assertTrue("notices: ${notices.map { it.tag }}", notices.none { it.id == 44 })
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, saved().single().displayName))
    }

    @Test
    fun aDeletionKilledMidwayIsCompletedAtTheNextStart() {
        val (before, id) = admitSave()
        DurableSaveCoordinator.get(app).materialize(id, {}, {}, {})
        val file = File(saved().single().id)
        // What a deletion leaves when the process dies after claiming the file: the claim and the row.
        val claim = File(file.parentFile, ".claim-${java.util.UUID.randomUUID()}.${file.name}")
        assertTrue(file.renameTo(claim))

        restart(before)
        settleUntil { RecordingRepository.dao(app).all().isEmpty() }
        assertFalse(claim.exists())
    }
}
