/*
 * Root view of a dropdown session that turns keys into session actions. The first D-pad up or down
 * press with no modifiers moves the settled position by one, and all such events are consumed.
 * Back and Escape dismiss only when the released key matches the recorded press and the release
 * isn't cancelled. Losing window focus also forgets the press, and detaching retires the session
 * from dispatch.
 */
package garravan.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

@SuppressLint("ViewConstructor")
internal class NativeAnchoredDropdownSessionRootLayout(
    private val session: NativeAnchoredDropdown.Session,
    context: Context,
) : FrameLayout(context) {
    // Back/escape key whose press started a dismiss; cleared when focus is lost.
    private var dismissKey = 0

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val key = event.keyCode
        if (key != KeyEvent.KEYCODE_BACK && event.keyCode != KeyEvent.KEYCODE_ESCAPE) {
            if (event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN && event.keyCode != KeyEvent.KEYCODE_DPAD_UP) {
                return super.dispatchKeyEvent(event)
            }
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && event.hasNoModifiers()) {
                session.settle(session.settled + if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1, true)
            }
            return true
        }
        // Only a first press is recorded, so held repeats don't overwrite it.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) dismissKey =
            event.keyCode
        if (event.action == KeyEvent.ACTION_UP) {
            val shouldDismiss = dismissKey == event.keyCode && !event.isCanceled
            dismissKey = 0
            if (shouldDismiss) {
                if (event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    // Escape restores the last published position and collapses there; if that is
                    // negative, it collapses at the plan's selected index, or else at the settled
                    // one.
                    session.candidatePosition = session.lastPublished
                    session.collapse(if (session.candidatePosition >= 0) session.lastPublished else session.plan?.selected ?: session.settled)
                } else session.userDismiss()
            }
        }
        // Back and Escape events are always consumed, including presses and repeats.
        return true
    }

    /**
     * When no next focusable view exists, focus returns to this root and stays inside the
     * dropdown.
     */
    override fun focusSearch(focused: View, direction: Int): View? =
        (FocusFinder.getInstance().findNextFocus(this, focused, direction)
            ?: this)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        session.retireFromDispatch()
    }

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?,
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        if (!gainFocus) dismissKey = 0
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) dismissKey = 0
    }
}
