/*
 * Ends visualization for one view. Close marks the lease closed, removes the lifecycle observer
 * and focus listener, and unregisters the callback from the service if it was registered. Finally,
 * it runs the supplied lambda.
 */
package app.garravan.reverb

import android.view.View
import androidx.lifecycle.LifecycleOwner
import java.io.Closeable
import kotlin.jvm.internal.Ref

class VisualizationLease(
    private val closed: Ref.BooleanRef,
    private val lifecycleOwner: LifecycleOwner,
    private val stateObserver: VisualizationStateObserver,
    private val view: View,
    private val focusListener: VisualizationFocusListener,
    private val registered: Ref.BooleanRef,
    private val service: ReverbService?,
    private val active: VisualizationCallback,
    private val lambda: () -> Unit
) : Closeable {
    override fun close() {
        if (closed.element) {
            return
        }
        closed.element = true
        lifecycleOwner.lifecycle.removeObserver(stateObserver)
        if (view.viewTreeObserver.isAlive) {
            view.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
        }
        // A lease that never registered its callback skips the clear call.
        if (registered.element) {
            service?.clearVisualizationCallback(active)
        }
        // This runs even when nothing was registered or the service is null.
        lambda()
    }
}
