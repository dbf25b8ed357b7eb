package app.garravan.reverb

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** Job 12: a save the journal holds is found again by the recovery scan after a restart. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DurableSaveRecoveryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** The host's part: a phone has a primary external storage dir, which Robolectric leaves unset. */
    @Before
    fun addExternalStorage() {
        ShadowEnvironment.addExternalDir("emulated/0")
    }

    @Test
    fun aJournalledSaveIsRecoveredAfterRestart() {
        val request = DurableSaveRequest(
            "take.wav", getOutputDirectoryId(context, null), ExportFormat.WAV, ExportCodec.PCM_16, 48_000, 2, PcmSampleFormat.PCM_16, 5,
        )
        val range = FrozenPcmRange(emptyList(), emptyList(), emptyList(), 1_000L, 3_500L, 2.5)
        val record = DurableSaveRecord("job-1", request, DurablePcmPins.Snapshot(range, emptyList()))
            .copy(stage = DurableSaveStage.QUEUED)
        // The journal of an earlier process: a reserved directory holding the queued record.
        DurableSaveJournal(context).apply {
            createDirectory(record.id) {}
            write(record)
        }

        val save = DurableSaveCoordinator(context).scanForRecovery(emptySet()).saves.single()

        assertEquals("job-1", save.id)
        assertEquals("take.wav", save.displayName)
        assertEquals(SavePhase.RECOVERING, save.phase)
        assertEquals(2_500L, save.durationMillis)
    }
}
