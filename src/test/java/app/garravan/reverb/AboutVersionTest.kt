package app.garravan.reverb

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Home's brand mark opens About, which shows the installed version name that the manifest gives this build. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AboutVersionTest {
    @Test
    fun brandMarkOpensAboutWithTheVersion() {
        val app = RuntimeEnvironment.getApplication()
        val root = launchHome().window.decorView
        tapLabel(root, R.string.reverb_brand_name)
        val about = windows().last()
        val version = app.getString(R.string.about_version, app.packageManager.getPackageInfo(app.packageName, 0).versionName)
        assertNotNull("About shows $version; on screen: ${labels(about)}", findLabelled(about, version))
    }
}
