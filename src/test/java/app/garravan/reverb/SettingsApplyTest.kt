package app.garravan.reverb

import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings committed while the app runs reach the running ReverbService, which Home then shows. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsApplyTest {
    @After
    fun closeCatalog() = PcmStreamNormalizer().resetAfterCorruption()

    @Test
    fun bufferTurnedOffReadsBufferOffOnHome() {
        val activity = launchHome()
        val root = activity.window.decorView
        RecorderPreferences.setBufferAvailability(activity, true, false)
        SettingsRuntimeApplyKt.startCommittedSettingsRuntimeReload(activity)
        settle(500)
        tapLabel(root, R.string.buffer_loop)

        assertNotNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.buffer_disabled)))
    }
}
