package app.garravan.reverb

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 44: About formats the installed version name, which the manifest gives this build. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AboutVersionTest {
    @Test
    fun aboutShowsTheBuildsVersion() {
        val app = RuntimeEnvironment.getApplication()
        // As ReverbAboutDialog reads it.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertEquals("Version 1.0", app.getString(R.string.about_version, version))
    }
}
