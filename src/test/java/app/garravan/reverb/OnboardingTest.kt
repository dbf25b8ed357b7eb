/*
 * Drives MainActivity's first-run onboarding under Robolectric: each test grants or refuses
 * permissions, launches the activity, taps views found by their text, lets the main looper settle,
 * and then checks the labels, dialog windows or started intents that follow. The onboarding finish
 * state and the restart-invitation answer are process-wide and static, so tests that need a fresh
 * first run reset them by reflection before launching. The last test skips the activity and feeds
 * pointer events straight into the pager's drag node.
 */
package app.garravan.reverb

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import garravan.ui.text.view.ParagraphView
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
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

        // If Continue is missing, the failure message lists every label on screen, and the tap
        // lands on the centre of the found label.
        val next = checkNotNull(findLabelled(root, app.getString(R.string.onboarding_continue))) { "on screen: ${labels(root)}" }
        tap(root, next.exactCenterX(), next.exactCenterY())
        settle(1_000)

        val title = app.getString(R.string.onboarding_one_shot_title)
        assertNotNull("page 1 shows $title; on screen: ${labels(root)}", findLabelled(root, title))
    }

    /** A screen reader hears the onboarding page's title announced as a heading. */
    @Test
    fun pageTitleIsAHeading() {
        val app = RuntimeEnvironment.getApplication()
        // Resetting the finish state must come before the launch, because the activity decides at
        // setup whether to show onboarding.
        showFirstRun()
        giveHostSetup()
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        settle(1_000)
        val title = app.getString(R.string.onboarding_permissions_title)
        // Only a shown view counts, so a hidden view with the same text cannot pass the heading
        // check.
        val header = descendants(root).filterIsInstance<ParagraphView>().firstOrNull { it.isShown && it.text == title }
        assertTrue("on screen: ${labels(root)}", checkNotNull(header) { "no $title" }.createAccessibilityNodeInfo().isHeading)
    }

    /**
     * A refused microphone: a tap on its row asks again while the system still allows it, and
     * once the system no longer does, shows the permission-denied dialog.
     */
    @Test
    fun refusedMicrophoneTapAsksAgainThenShowsTheDialog() {
        val app = RuntimeEnvironment.getApplication()
        showFirstRun()
        giveHostSetup()
        // With the Choreographer paused, frame callbacks wait for the main looper to advance
        // instead of running at once.
        ShadowChoreographer.setPaused(true)
        val launch = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(2_000)
        val activity = launch.windowFocusChanged(true).get()
        val root = activity.window.decorView
        // The user refuses in the system's permission dialog.
        fun deny(): Any {
            val request = checkNotNull(shadowOf(activity).lastRequestedPermission)
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            settle(500)
            return request
        }
        val refused = deny()
        // A rationale flag of true stands for a system that still lets the app ask, so the tap on
        // the row requests the microphone again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        tapLabel(root, R.string.onboarding_microphone_title)
        assertNotSame("the microphone is asked for again", refused, deny())
        // With the flag false, the system no longer allows asking, so the same tap opens the
        // permission-denied dialog instead of a request.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        tapLabel(root, R.string.onboarding_microphone_title)
        // The dialog opens as the newest window, on top of the activity's own.
        val dialog = windows().last()
        assertNotNull("on screen: ${labels(dialog)}", findLabelled(dialog, app.getString(R.string.permission_required)))
    }

    /** After onboarding, without restart access, the restart-access invitation opens; its Allow opens the overlay-permission screen. */
    @Test
    fun restartAccessInvitationAfterOnboarding() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Overlays that cannot be drawn mean restart access is absent, which is the case that
        // makes the invitation open.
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
        // Taps Continue, up to eight times, until Get started shows; with more pages than that,
        // the tap at the next line fails and lists the labels on screen.
        repeat(8) { if (findLabelled(root, app.getString(R.string.onboarding_get_started)) == null) tapIn(root, R.string.onboarding_continue) }
        tapIn(root, R.string.onboarding_get_started)

        val sheet = windows().last()
        assertTrue("the invitation opens over Home", sheet !== root)
        assertNotNull("on sheet: ${labels(sheet)}", findLabelled(sheet, app.getString(R.string.onboarding_restart_resume_body)))
        // The sheet gets focus before its Allow is tapped.
        focusWindow(sheet)
        tapIn(sheet, R.string.allow)
        assertFalse("the invitation closes", sheet in windows())
        settle(500)
        // Allow both records the dismissal and starts the system's overlay-permission screen.
        assertTrue(RestartAccessInvitation.readDismissal(app))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity?.action)
    }

    /** A swipe after a press whose release a child consumed is measured from its own down. */
    @Test
    fun swipeAfterConsumedReleaseIsMeasuredFromItsOwnDown() {
        // Both conversions return their input, so with density and font scale of 1 a pixel, a dp
        // and an sp are all equal.
        val converter = object : garravan.ui.unit.FontScaleConverter {
            override fun convertSpToDp(sp: Float) = sp
            override fun convertDpToSp(dp: Float) = dp
        }
        val pager = garravan.ui.reverb.onboarding.NativeOnboardingPager(kotlinx.coroutines.MainScope(), garravan.ui.unit.DensityWithConverter(1f, 1f, converter)) {}
        val node = garravan.ui.input.phase.NativeDragPhaseNode(Any(), garravan.ui.foundation.MutatorMutex(pager), 3.toByte())
        // Sends one pointer change at (x, 0) in the initial pass; the previous and current
        // positions are the same, and the change is pressed or released, with its consumption flag
        // set as given.
        fun send(x: Float, pressed: Boolean, consumed: Boolean) {
            val at = garravan.ui.geometry.Offset(x, 0f).packedValue
            val change = NativeDragPointerChange(1L, 0L, at, at, pressed, !pressed, 1, at, emptyList<Any>(), NativePointerConsumption().also { it.consumed = consumed })
            node.dispatch(NativeDragPointerEvent(arrayListOf(change), 0L, false, NativePointerDispatchState()), NativePointerPass.INITIAL)
        }
        // Trace: the first down is at 100 and its release is consumed; the next down is at 300 and
        // its release is at 200, so the swipe measures 200 - 300 = -100, not 200 - 100 = 100.
        send(100f, pressed = true, consumed = false)
        send(100f, pressed = false, consumed = true)
        send(300f, pressed = true, consumed = false)
        send(200f, pressed = false, consumed = false)

        assertEquals(-100f, pager.downUpX, 0f)
    }

    /** A first run is shown while the process-wide finish state is idle; an earlier test in this JVM finished one. */
    private fun showFirstRun() {
        // Sets the private state flow of processOnboardingFinish back to IDLE by reflection.
        @Suppress("UNCHECKED_CAST")
        (OnboardingFinishCoordinator::class.java.getDeclaredField("mutableState").apply { isAccessible = true }
            .get(processOnboardingFinish) as MutableStateFlow<OnboardingFinishState>).value = OnboardingFinishState.IDLE
    }
}
