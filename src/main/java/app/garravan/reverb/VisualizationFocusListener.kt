/*
 * Records window focus and asks updateRegistration to re-evaluate the visualization callback. It
 * passes the same shared flags, enable setting, service and callback that
 * VisualizationStateObserver uses, so focus and lifecycle changes feed one decision.
 */
package app.garravan.reverb

import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref

class VisualizationFocusListener(
    private val focused: Ref.BooleanRef,
    private val closed: Ref.BooleanRef,
    private val resumed: Ref.BooleanRef,
    private val visualizationEnabled: Boolean,
    private val registered: Ref.BooleanRef,
    private val service: ReverbService?,
    private val active: VisualizationCallback,
    private val lambda: () -> Unit
) : ViewTreeObserver.OnWindowFocusChangeListener {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Focus is stored first so the re-evaluation sees the new value.
        focused.element = hasFocus
        updateRegistration(closed, resumed, focused, visualizationEnabled, registered, service, active, lambda)
    }
}
