package app.garravan.reverb

import android.view.View
import androidx.activity.BackEventCompat
import androidx.activity.findViewTreeOnBackPressedDispatcherOwner
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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
        val (about, version) = openAbout()
        assertNotNull("About shows $version; on screen: ${labels(about)}", findLabelled(about, version))
    }

    /** During a back swipe over About, the panel follows the finger up before the swipe is let go. */
    @Test
    fun aboutFollowsABackSwipe() {
        val (about, version) = openAbout()
        fun top() = checkNotNull(findLabelled(about, version)) { "no $version" }.top
        val before = top()
        val back = requireNotNull(about.findViewTreeOnBackPressedDispatcherOwner()).onBackPressedDispatcher
        back.dispatchOnBackStarted(BackEventCompat(0f, 400f, 0f, BackEventCompat.EDGE_LEFT))
        back.dispatchOnBackProgressed(BackEventCompat(120f, 400f, 0.5f, BackEventCompat.EDGE_LEFT))
        settle(100)
        assertTrue("the version line moves up with the swipe: from $before to ${top()}", top() < before)
    }

    /** Taps Home's brand mark; About's window and the version line it shows for this build. */
    private fun openAbout(): Pair<View, String> {
        val app = RuntimeEnvironment.getApplication()
        tapLabel(launchHome().window.decorView, R.string.reverb_brand_name)
        return windows().last() to app.getString(R.string.about_version, app.packageManager.getPackageInfo(app.packageName, 0).versionName)
    }
}
