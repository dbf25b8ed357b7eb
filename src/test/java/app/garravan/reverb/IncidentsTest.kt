package app.garravan.reverb

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 42: Home's incidents icon opens the Incidents screen, which lists a stored incident. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class IncidentsTest {
    @Test
    fun incidentsIconShowsAStoredIncident() {
        val app = RuntimeEnvironment.getApplication()
        RecordingIncidentStore.recordUnexpectedErrorDescription(app, "microphone stopped answering")

        val activity = launchHome()
        val root = activity.window.decorView
        val icon = requireNotNull(findLabelled(root, app.getString(R.string.open_incidents))) { "on screen: ${labels(root)}" }
        // A finger's tap, as the user opens Incidents from Home's top bar.
        tap(root, icon.exactCenterX(), icon.exactCenterY())
        settle(1_000)

        assertNotNull("Incidents lists the stored incident; on screen: ${labels(root)}", findLabelled(root, "microphone stopped answering"))
    }
}
