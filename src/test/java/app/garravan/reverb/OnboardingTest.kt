package app.garravan.reverb

import android.Manifest
import android.view.View
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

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

    /** Job 38: after onboarding, without restart access, the restart-access invitation opens; Close answers it for good. */
    @Test
    fun restartAccessInvitationAfterOnboarding() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(false)
        // The process-wide "answered" flag is static and leaks from earlier tests in this JVM.
        (RestartAccessInvitation.state.onFailure as AtomicBoolean).set(false)
        giveHostSetup()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        settle(1_000)
        val root = activity.window.decorView
        fun tapIn(window: View, label: Int) {
            val at = checkNotNull(findLabelled(window, app.getString(label))) { "no ${app.getString(label)}; on screen: ${labels(window)}" }
            tap(window, at.exactCenterX(), at.exactCenterY())
            settle(1_500)
        }
        repeat(8) { if (findLabelled(root, app.getString(R.string.onboarding_get_started)) == null) tapIn(root, R.string.onboarding_continue) }
        tapIn(root, R.string.onboarding_get_started)

        val sheet = windows().last()
        assertTrue("the invitation opens over Home", sheet !== root)
        assertNotNull("on sheet: ${labels(sheet)}", findLabelled(sheet, app.getString(R.string.onboarding_restart_resume_body)))
        focusWindow(sheet)
        tapIn(sheet, R.string.close)
        assertFalse("the invitation closes", sheet in windows())
        settle(500)
        assertTrue(RestartAccessInvitation.readDismissal(app))
    }
}
