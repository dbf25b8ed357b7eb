package app.garravan.reverb

import android.Manifest
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** Job 40: after a restart with auto-start on, the boot receiver queues the resume launch. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BootCompletedReceiverTest {
    @Test
    fun bootCompletedQueuesTheResumeLaunch() {
        val app = RuntimeEnvironment.getApplication()
        // A booted phone starts a fresh process with no MainActivity started; Robolectric keeps the
        // controller an earlier test's application made (ReverbService.onCreate creates it), bound to
        // that application's context, and the MainActivity an earlier test launched.
        BootResumeNotification.controller = null
        BootResumeActivity.startedMains.owners.clear()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        RecorderPreferences.getRecorderPreferences(app).edit()
            .putBoolean(PrefKey.AUTO_START_AFTER_RESTART, true).commit()

        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()

        val launch = BootResumeActivity.launchOwner.impl.get()
        assertNotNull(launch)
        val window = shadowOf(app).nextStartedActivity
        assertEquals(BootResumeActivity::class.java.name, window.component!!.className)
        assertEquals(launch!!.id, window.getStringExtra("boot-resume-launch"))
    }
}
