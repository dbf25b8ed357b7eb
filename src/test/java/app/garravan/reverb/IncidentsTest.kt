package app.garravan.reverb

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import garravan.ui.components.NativeMaterialButtonView
import garravan.ui.graphics.toArgb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Home's incidents icon opens the Incidents screen, which lists a stored incident and acts on it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class IncidentsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Stores an incident, starts on Home and opens Incidents from its top bar with a finger's tap. */
    private fun openIncidents(): View {
        RecordingIncidentStore.recordUnexpectedErrorDescription(app, "microphone stopped answering")
        val root = launchHome().window.decorView
        tapLabel(root, R.string.open_incidents)
        return root
    }

    @Test
    fun incidentsIconShowsAStoredIncident() {
        val root = openIncidents()
        assertNotNull("Incidents lists the stored incident; on screen: ${labels(root)}", findLabelled(root, "microphone stopped answering"))
        // Its time line reads "start – end".
        val separator = app.getString(R.string.reverb_incident_time_duration, "", "")
        assertTrue("on screen: ${labels(root)}", labels(root).any { it.contains(separator) && it.length > separator.length })
    }

    /** Select several enters selection mode, which offers Select all, and opens no Clear all sheet. */
    @Test
    fun selectSeveralSelects() {
        val root = openIncidents()
        tapLabel(root, R.string.multi_select)
        assertSame("no sheet opens", root, windows().last())
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, app.getString(R.string.incidents_select_all)))
    }

    /**
     * Clear all's Cancel keeps the incidents and takes the sheet's window away; after a confirmed Clear all, new
     * incidents come and Clear all opens its sheet again and clears them; Back then leaves the screen.
     */
    @Test
    fun clearAllOpensAgainAfterAConfirmedClear() {
        val root = openIncidents()
        fun clearAll(cancel: Boolean = false) {
            // A finger's tap goes to the topmost window, as the window manager routes it.
            val header = requireNotNull(findLabelled(root, app.getString(R.string.incidents_clear_all)))
            tap(windows().last(), header.exactCenterX(), header.exactCenterY())
            settle(1_500)
            val sheet = windows().last().also { assertNotSame("the Clear all sheet opens", root, it) }
            if (cancel) {
                tapLabel(sheet, R.string.cancel)
                assertFalse("Cancel closes the sheet's window", sheet in windows())
                return
            }
            // The sheet's title reads Clear all too; its confirm is the last button.
            val confirm = descendants(sheet).filterIsInstance<NativeMaterialButtonView>().last()
            val at = IntArray(2).also(confirm::getLocationInWindow)
            tap(sheet, at[0] + confirm.width / 2f, at[1] + confirm.height / 2f)
            settle(1_500)
        }
        clearAll(cancel = true)
        assertNotNull("Cancel keeps the incident", findLabelled(root, "microphone stopped answering"))
        clearAll()
        RecordingIncidentStore.recordUnexpectedErrorDescription(app, "microphone stopped again")
        settle(1_000)
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, "microphone stopped again"))
        clearAll()
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, app.getString(R.string.incidents_empty)))
        windows().last().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        windows().last().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        settle(1_500)
        assertNull("Back leaves Incidents; on screen: ${labels(root)}", findLabelled(root, app.getString(R.string.incidents_empty)))
    }

    /** Clear all's confirm has no red fill, so its label reads in the error colour, not the on-error ink. */
    @Test
    fun clearAllConfirmReadsInTheErrorColour() {
        val root = openIncidents()
        val header = requireNotNull(findLabelled(root, app.getString(R.string.incidents_clear_all)))
        tap(windows().last(), header.exactCenterX(), header.exactCenterY())
        settle(1_500)
        val confirm = descendants(windows().last()).filterIsInstance<NativeMaterialButtonView>().last()
        val palette = reverbEnvironment(app, false).theme.palette
        assertEquals("confirm reads ${Integer.toHexString(confirm.label.textColor.toArgb())}", palette.error, confirm.label.textColor.toArgb())
    }

    /** A card's menu (opened by a long press) closes after Copy, and on a tap outside it. */
    @Test
    fun cardMenuClosesAfterCopyAndOnATapOutside() {
        val root = openIncidents()
        fun views(view: View): Sequence<View> =
            sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())
        fun openMenu(): View {
            views(root).first { it is garravan.ui.reverb.IncidentBody }.performLongClick()
            settle(500)
            return windows().last().also { assertNotSame("the menu opens", root, it) }
        }
        val copied = openMenu()
        tapLabel(copied, R.string.incident_copy)
        assertFalse("the menu closes after Copy", copied in windows())
        val menu = openMenu()
        // The window manager tells a window that watches outside touches of a touch outside it.
        val now = SystemClock.uptimeMillis()
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        settle(1_000)
        assertFalse("the menu closes on a tap outside", menu in windows())
    }
}
