package app.garravan.reverb

import android.Manifest
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start after onboarding: MainActivity opens on Home, with its capture and Library controls. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainActivityTest {
    @Test
    fun launchShowsHomeControls() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        RecorderPreferences.getRecorderPreferences(app).edit().putBoolean("ONBOARDING_SHOWN", true).commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(1_000)

        val root = activity.window.decorView
        for (label in listOf(R.string.record_all_memory, R.string.export_range_title, R.string.files_tab)) {
            assertNotNull("Home shows ${app.getString(label)}; on screen: ${labels(root)}", findLabelled(root, app.getString(label)))
        }
    }
}
