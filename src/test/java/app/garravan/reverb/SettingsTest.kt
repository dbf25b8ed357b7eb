package app.garravan.reverb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Settings job 25: a value changed in the Settings panel and saved with Done is stored and read back after a restart. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xhdpi")
class SettingsTest {
    @Test
    fun doneSavesTheDraftForTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launchHome()
        val root = activity.window.decorView

        // Dragging down from Home's upper part opens Settings.
        drag(root, root.width / 2f, root.height * 0.05f, root.width / 2f, root.height * 0.95f)
        settle(1_500)
        val flac = findLabelled(root, app.getString(R.string.output_compression))
        assertNotNull("Settings shows the FLAC switch; on screen: ${labels(root)}", flac)
        tap(root, flac!!.exactCenterX(), flac.exactCenterY())
        settle(500)
        val done = findLabelled(root, app.getString(R.string.done))
        assertNotNull("Settings shows Done; on screen: ${labels(root)}", done)
        tap(root, done!!.exactCenterX(), done.exactCenterY())
        settle(1_500)

        assertNull("Done closes Settings", findLabelled(root, app.getString(R.string.done)))
        // A restart reads the preferences afresh from storage.
        Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache").apply {
            isAccessible = true
            set(null, null)
        }
        assertEquals(ExportFormat.FLAC, RecorderPreferences.getConfiguredOutputFormat(app))
    }

}
