/*
 * The Incidents screen's time line of an incident is built from the reverb_incident_time_duration
 * string, with the start and end as its two arguments.
 */
package garravan.ui.reverb

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IncidentTimeTextTest {
    @Test
    fun incidentTimeComesFromTheStringResource() {
        val resources = RuntimeEnvironment.getApplication().resources
        assertEquals("09:15 – 09:40", formatReverbIncidentTime(resources, "09:15", "09:40"))
    }
}
