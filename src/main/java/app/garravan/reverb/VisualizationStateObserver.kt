/*
 * Mirrors the host's resumed state into a shared flag and re-evaluates visualization registration
 * on each resume, pause or stop. It shares its inputs with VisualizationFocusListener, so
 * registration follows whichever of lifecycle or focus changed last. The visualizationEnabled
 * setting is fixed at construction.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class VisualizationStateObserver(
    private val resumed: Ref.BooleanRef,
    private val closed: Ref.BooleanRef,
    private val focused: Ref.BooleanRef,
    private val visualizationEnabled: Boolean,
    private val registered: Ref.BooleanRef,
    private val service: ReverbService?,
    private val active: VisualizationCallback,
    private val lambda: () -> Unit
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // The flag is set before updateRegistration so the re-evaluation sees the new
                // state.
                resumed.element = true
                updateRegistration(closed, resumed, focused, visualizationEnabled, registered, service, active, lambda)
            }

            // Pause and stop both clear resumed. Other events, such as ON_CREATE or ON_DESTROY,
            // change nothing.
            Lifecycle.Event.ON_PAUSE,
            Lifecycle.Event.ON_STOP -> {
                resumed.element = false
                updateRegistration(closed, resumed, focused, visualizationEnabled, registered, service, active, lambda)
            }

            else -> Unit
        }
    }
}
