/*
 * Links the share delivery, refresh and deletion commit to lifecycle events. Pause retires the
 * share request. Resume drains any pending share delivery and, when enabled and bootstrapped,
 * refreshes. Stop commits any pending deletions.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

private class LifecycleDeliveryObserver(
    private val controller: NativeLibraryController,
    private val refreshOnResume: Boolean,
    private val hasBootstrapped: Ref.BooleanRef,
) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_PAUSE) {
            controller.retireShareRequest()
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            controller.shareDelivery[0]?.drain()
        }
        // The checks are independent, so a single ON_RESUME first drains and then refreshes.
        if (refreshOnResume &&
            hasBootstrapped.element &&
            event == Lifecycle.Event.ON_RESUME
        ) {
            controller.refresh(userInitiated = false)
        }
        if (event == Lifecycle.Event.ON_STOP &&
            controller.pendingDeletions.isNotEmpty()
        ) {
            controller.clearUndoNotice(null)
            controller.commitPendingDeletionsInBackground()
        }
    }
}
