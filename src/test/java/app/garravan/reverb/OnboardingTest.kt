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
import org.robolectric.annotation.GraphicsMode

/** The first-run onboarding: Continue moves the pager from the permissions page to the buffer page. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnboardingTest {
    @Test
    fun continueShowsTheBufferPage() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        giveHostSetup()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(1_000)
        val root = activity.window.decorView

        val next = checkNotNull(findLabelled(root, app.getString(R.string.onboarding_continue))) { "on screen: ${labels(root)}" }
        tap(root, next.exactCenterX(), next.exactCenterY())
        settle(1_000)

        val title = app.getString(R.string.onboarding_one_shot_title)
        assertNotNull("page 1 shows $title; on screen: ${labels(root)}", findLabelled(root, title))
    }
}
