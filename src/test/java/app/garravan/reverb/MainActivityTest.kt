package app.garravan.reverb

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** The start after onboarding: MainActivity opens on Home, with its capture and Library controls. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainActivityTest {
    @Test
    fun launchShowsHomeControls() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // A phone has primary shared storage; Robolectric lists no external dir unless given one.
        ShadowEnvironment.addExternalDir("emulated-0")
        // A phone's system creates ReverbService for the bind; Robolectric hands over only a binder it is given.
        val bind = Intent(app, ReverbService::class.java)
        val service = Robolectric.buildService(ReverbService::class.java, bind).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, ReverbService::class.java), service.onBind(bind),
        )
        RecorderPreferences.getRecorderPreferences(app).edit().putBoolean("ONBOARDING_SHOWN", true).commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(1_000)

        val root = activity.window.decorView
        for (label in listOf(R.string.record_all_memory, R.string.export_range_title, R.string.files_tab)) {
            assertNotNull("Home shows ${app.getString(label)}; on screen: ${labels(root)}", findLabelled(root, app.getString(label)))
        }
    }
}
