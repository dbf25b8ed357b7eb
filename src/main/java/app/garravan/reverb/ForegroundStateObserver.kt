/*
 * Keeps the shared resumed flag in step with the host lifecycle and reports the combined state
 * after each change. Resume sets the flag, and pause and stop both clear it. The token is
 * therefore foreground only between ON_RESUME and the next ON_PAUSE, and only while the window is
 * focused.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class ForegroundStateObserver(
    private val service: ReverbService?,
    private val token: Any,
    private val resumed: Ref.BooleanRef,
    private val closed: Ref.BooleanRef,
    private val focused: Ref.BooleanRef
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                resumed.element = true
                updateUiForeground(service, token, closed, resumed, focused)
            }

            // Stop repeats the pause handling, so resumed ends up false whichever of the two is
            // seen.
            Lifecycle.Event.ON_PAUSE,
            Lifecycle.Event.ON_STOP -> {
                resumed.element = false
                updateUiForeground(service, token, closed, resumed, focused)
            }

            else -> Unit
        }
    }
}
