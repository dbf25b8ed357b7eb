package app.garravan.reverb

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Process
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowProcess

/** What ReverbApplication's recovery finds at startup becomes an incident in the history. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RecordingIncidentStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun history() = RecordingIncidentStore.readHistory(RecordingIncidentStore.historyFile(context))

    /** ReverbApplication's own startup recovery runs on a thread of its own; this waits for it to end. */
    private fun awaitStartupRecovery() = Thread.getAllStackTraces().keys.filter { it.name == "reverb-incident-recovery" }.forEach { it.join() }

    /** Process 4242 ended with the exit reason the system records; process 4343 starts and runs ReverbApplication's recovery, in its order. */
    private fun startAfter4242Ended(reason: Int) {
        ShadowProcess.setPid(4343)
        shadowOf(context.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setPid(4242).setReason(reason).setTimestamp(System.currentTimeMillis()).build(),
        )
        RecordingIncidentStore.recoverPriorSessionIfNeeded(context)
        RecordingIncidentStore.recoverUnexpectedProcessExitAndMarkCurrent(context)
    }

    @Test
    fun captureArmedByAnEndedProcessIsRecordedAsAnUnexpectedShutdown() {
        val sessionFile = RecordingIncidentStore.sessionFile(context)
        RecordingIncidentStore.writeSession(sessionFile, ActiveRecordingSessionMarker(true, 4242, 10L, 5_000L, 20L, 1L, 1))

        RecordingIncidentStore.recoverPriorSessionIfNeeded(context)

        val shutdown = history().single { it.kind == RecordingIncidentKind.UNEXPECTED_SHUTDOWN }
        assertEquals(4242, shutdown.pid)
        assertEquals(5_000L, shutdown.captureArmedAtMillis)
        assertNull(RecordingIncidentStore.readSession(sessionFile))
    }

    @Test
    fun previousProcessKilledByTheSystemIsRecordedFromItsExitRecord() {
        // The startup recovery ends before an earlier process is staged.
        awaitStartupRecovery()
        ShadowProcess.setPid(4242)
        RecordingIncidentStore.recoverUnexpectedProcessExitAndMarkCurrent(context)
        ShadowProcess.setPid(4343)
        val manager = context.getSystemService(ActivityManager::class.java)
        shadowOf(manager).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setPid(4242).setReason(ApplicationExitInfo.REASON_ANR)
                .setTimestamp(System.currentTimeMillis()).setDescription("input dispatching timed out").build(),
        )

        RecordingIncidentStore.recoverUnexpectedProcessExitAndMarkCurrent(context)

        val exit = history().single { it.pid == 4242 }
        assertEquals(RecordingIncidentKind.UNEXPECTED_ERROR, exit.kind)
        assertEquals(ApplicationExitInfo.REASON_ANR, exit.exitReason)
        assertEquals("input dispatching timed out", exit.description)
    }

    /** The system kills a capturing process and records its exit: the next start lists that end once, as capture cut off. */
    @Test
    fun aProcessKilledWhileCapturingIsOneIncident() {
        awaitStartupRecovery()
        ShadowProcess.setPid(4242)
        RecordingIncidentStore.recoverUnexpectedProcessExitAndMarkCurrent(context)
        val armedAt = System.currentTimeMillis()
        RecordingIncidentStore.writeSession(RecordingIncidentStore.sessionFile(context), ActiveRecordingSessionMarker(true, 4242, 10L, armedAt, 20L, 1L, 1))
        startAfter4242Ended(ApplicationExitInfo.REASON_LOW_MEMORY)

        assertEquals(armedAt, history().single { it.pid == 4242 }.captureArmedAtMillis)
    }

    /** An uncaught exception ends a capturing process: the next start lists that end once, with its stack, as capture cut off. */
    @Test
    fun anUncaughtExceptionWhileCapturingIsOneIncident() {
        awaitStartupRecovery()
        // The process 4242 starts over the runtime's own handler, which would end it; here it does nothing.
        val runtimeHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        var armedAt = 0L
        try {
            ShadowProcess.setPid(4242)
            (context as ReverbApplication).onCreate()
            awaitStartupRecovery()
            armedAt = System.currentTimeMillis()
            RecordingIncidentStore.writeSession(
                RecordingIncidentStore.sessionFile(context),
                ActiveRecordingSessionMarker(true, 4242, Process.getStartElapsedRealtime(), armedAt, SystemClock.elapsedRealtime(), 1L, 1),
            )
            Thread({ throw IllegalStateException("capture stopped") }, "reverb-capture").apply { start(); join() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(runtimeHandler)
        }
        startAfter4242Ended(ApplicationExitInfo.REASON_CRASH)

        val ended = history().single { it.pid == 4242 }
        assertTrue(ended.description!!.startsWith("Uncaught exception on reverb-capture"))
        assertEquals(armedAt, ended.captureArmedAtMillis)
    }
}
