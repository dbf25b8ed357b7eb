/*
 * Ends foreground reporting for one token. Close removes the lifecycle observer and focus listener
 * and then reports the token as not visible. Closed is set first, so any later updateUiForeground
 * call reports false.
 */
package app.garravan.reverb

import android.view.View
import androidx.lifecycle.LifecycleOwner
import java.io.Closeable
import kotlin.jvm.internal.Ref

class ForegroundLease(
    private val closed: Ref.BooleanRef,
    private val lifecycleOwner: LifecycleOwner,
    private val stateObserver: ForegroundStateObserver,
    private val view: View,
    private val focusListener: ForegroundFocusListener,
    private val service: ReverbService?,
    private val token: Any
) : Closeable {
    override fun close() {
        if (closed.element) {
            return
        }
        closed.element = true
        lifecycleOwner.lifecycle.removeObserver(stateObserver)
        // Removing a listener from a ViewTreeObserver that is no longer alive throws, so removal
        // only happens while it is alive.
        if (view.viewTreeObserver.isAlive) {
            view.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
        }
        service?.setAppUiForeground(token, visible = false)
    }
}
