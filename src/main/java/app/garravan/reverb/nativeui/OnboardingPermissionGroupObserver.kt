/*
 * Ends the group's current owner when that owner's lifecycle is destroyed. Other events are
 * ignored, and releaseOwner's identity check leaves the group untouched if the owner was already
 * replaced or closed.
 */
package app.garravan.reverb.nativeui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OnboardingPermissionGroupObserver(
    private val group: OnboardingPermissionGroup,
    private val owner: OnboardingPermissionGroup.ActionOwner,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) group.releaseOwner(owner)
    }
}
