/*
 * Maps lifecycle events onto the settings owner: pausing clears the back confirmation, starting
 * refreshes move availability, stopping hides it, and resuming checks battery optimization again.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class NativeSettingsOwnerLifecycleObserver(
    private val owner: NativeSettingsOwner,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_PAUSE -> { owner.resetBackConfirmation(); owner.notifyChanged() }
            Lifecycle.Event.ON_START -> owner.refreshMoveAvailability(newOutputTarget = false)
            Lifecycle.Event.ON_STOP -> owner.moveAvailability.hide()
            // Runs only when the battery observer is installed, and marks the owner restricted
            // whenever it is not ignoring battery optimizations.
            Lifecycle.Event.ON_RESUME -> { if (owner.batteryObserverInstalled) { owner.batteryOptimizationRestricted = !RecorderPreferences.isIgnoringBatteryOptimizations(owner.context); owner.notifyChanged() } }
            else -> Unit
        }
    }
}
