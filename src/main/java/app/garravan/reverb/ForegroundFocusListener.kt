/*
 * Tracks window focus for one UI token and reports the combined foreground state to the service on
 * each change. The focused, resumed and closed flags are shared Refs, and ForegroundStateObserver
 * sets the resumed flag. Either focus or lifecycle changes can therefore flip the reported value.
 */
package app.garravan.reverb

import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

class ForegroundFocusListener(
    private val service: ReverbService?,
    private val token: Any,
    private val focused: Ref.BooleanRef,
    private val closed: Ref.BooleanRef,
    private val resumed: Ref.BooleanRef
) : ViewTreeObserver.OnWindowFocusChangeListener {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Focus is stored before the update so the reported value uses the new state.
        focused.element = hasFocus
        updateUiForeground(service, token, closed, resumed, focused)
    }
}

/** Reports token's UI as foreground while it is open, resumed and focused; otherwise as gone. */
internal fun updateUiForeground(
    service: ReverbService?,
    token: Any,
    closed: Ref.BooleanRef,
    resumed: Ref.BooleanRef,
    focused: Ref.BooleanRef,
) {
    // When the service is null, nothing is reported.
    service?.setAppUiForeground(token, !closed.element && resumed.element && focused.element)
}
