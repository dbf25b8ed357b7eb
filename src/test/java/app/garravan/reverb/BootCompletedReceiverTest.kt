/*
 * Drives boot resume from a shared setup: each test first records on the one-shot buffer and waits
 * until the durable capture preference reads enabled. It then destroys that service and clears the
 * boot statics, standing for a process restart. Each test fires BootCompletedReceiver with
 * ACTION_BOOT_COMPLETED and follows one path: auto start through BootResumeActivity's drawn,
 * focused window, a notice when the microphone is denied, or a tap on the boot reminder through
 * Home. Assertions read the new service's recorder and active slot, and the notifications the
 * shadow NotificationManager holds.
 */
package app.garravan.reverb

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import reverb.host.TimedAudioRecordShadow

/** Capture that ran before a restart resumes after it, on its own or from the boot reminder. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [TimedAudioRecordShadow::class])
class BootCompletedReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Capture runs on the one-shot buffer, started from its tile; then the phone restarts. */
    @Before
    fun captureThenRestart() {
        // Both grants come before the first start; the denial test withdraws the microphone only
        // after this setup has recorded.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        hearTone()
        val before = giveHostSetup()
        before.onStartCommand(captureIntent(ReverbService.BufferSlot.ONE_SHOT), 0, 1)
        // Storing the capture intent is the start's last step.
        settleUntil { RecorderPreferences.readDurableCaptureIntentPreferences(RecorderPreferences.getRecorderPreferences(app)).enabled }
        // The restart ends the process: its service and the boot state it kept go with it.
        before.onDestroy()
        // These statics outlive onDestroy within one JVM, so they are cleared by hand as the
        // process's end would clear them.
        BootResumeNotification.controller = null
        BootResumeActivity.startedMains.owners.clear()
    }

    @After
    fun stopTone() = ShadowAudioRecord.clearSource()

    /**
     * The slot's storageCode picks the extra: true sends 1, false sends 0.
     */
    private fun captureIntent(slot: ReverbService.BufferSlot) = Intent(app, ReverbService::class.java)
        .setAction(ReverbService.ACTION_CAPTURE).putExtra(ReverbService.EXTRA_BUFFER_SLOT, if (slot.storageCode) 1 else 0)

    @Test
    fun withAutoStartCaptureResumesOnTheBufferThatWasRecording() {
        // commit writes synchronously, so the preference is stored before the receiver runs.
        RecorderPreferences.getRecorderPreferences(app).edit().putBoolean(PrefKey.AUTO_START_AFTER_RESTART, true).commit()
        // A fresh service stands for the one the system creates after the restart; its recorder is
        // read below.
        val service = giveHostSetup()

        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        settle(100)
        // The activity the receiver started is taken from the shadow and built by hand, then given
        // focus as a phone would.
        val window = Robolectric.buildActivity(BootResumeActivity::class.java, shadowOf(app).nextStartedActivity)
            .setup().windowFocusChanged(true).get()
        // A phone draws the window's first frame.
        window.root.viewTreeObserver.dispatchOnDraw()

        // settleUntil keeps settling until both hold: the recorder is open and the resume window
        // is finishing.
        settleUntil { service.audioRecord != null && window.isFinishing }
        assertEquals(ReverbService.BufferSlot.ONE_SHOT, service.activeBufferSlot)
        assertTrue(window.admission.captureConfirmed)
    }

    @Test
    fun withTheMicrophoneRevokedTheAutoStartNoticeAsksForTheMicrophone() {
        RecorderPreferences.getRecorderPreferences(app).edit().putBoolean(PrefKey.AUTO_START_AFTER_RESTART, true).commit()
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)

        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Polls until notification 48 is posted; the null tag matches one posted without a tag.
        settleUntil { notices.getNotification(null, 48) != null }

        assertEquals(app.getString(R.string.onboarding_microphone_body), notices.getNotification(null, 48).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aTapOnTheBootReminderResumesCaptureAndTheNoticesGo() {
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Sending the reminder's content intent stands for the user's tap.
        notices.getNotification(null, 45).contentIntent.send()

        launchHome(shadowOf(app).nextStartedActivity)
        val service = boundService()
        // The service start that Home requested is read from the shadow and delivered by hand to
        // the bound instance.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)

        // Resume counts only once recording runs and no notification on the boot channel remains.
        settleUntil { service.audioRecord != null && notices.allNotifications.none { it.channelId == BootResumeNotification.CHANNEL_ID } }
        assertEquals(ReverbService.BufferSlot.ONE_SHOT, service.activeBufferSlot)
    }
}
