/*
 * Lifecycle steps of the settings screen, chosen by classId. Id 5 drives the service-mode
 * AttachedFrameLoop that keeps ReverbService bound for settings: ON_START binds when needed and
 * ON_STOP drops the current connection.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import garravan.ui.animation.view.AttachedFrameLoop

class NativeSettingsOwnerAction(private val target: Any, private val classId: Byte) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val binding = target as AttachedFrameLoop
        when (event) {
            Lifecycle.Event.ON_START -> binding.bindIfNeeded()
            Lifecycle.Event.ON_STOP -> binding.unbindCurrentConnection()
            else -> Unit
        }
    }
}
