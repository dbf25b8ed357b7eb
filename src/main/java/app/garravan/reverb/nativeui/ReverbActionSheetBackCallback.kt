/*
 * Routes system back events to the owning dialog. Back started and back progressed both snap the
 * predictive value to the event's progress, and a cancelled gesture launches cancelBackEffect. A
 * completed back dismisses the dialog, or, if dismissal is refused, only refreshes admission. The
 * callback is enabled as soon as it is constructed.
 */
package app.garravan.reverb.nativeui

import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import kotlinx.coroutines.launch

class ReverbActionSheetBackCallback(
    private val owner: ReverbActionSheetDialog,
) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        // A refused dismissal consumes the back press without closing anything; refreshing
        // admission leaves later presses free to succeed.
        if (!owner.dismissalAllowed()) {
            owner.refreshDismissalAdmission()
            return
        }
        // Captured before the launch so release runs once the dismiss coroutine finishes,
        // including when it is cancelled or fails.
        val release = owner.onOwnerDismiss
        owner.runtime.scope.launch { owner.onBackPressedDismiss() }
            .invokeOnCompletion { release() }
    }

    override fun handleOnBackStarted(backEvent: BackEventCompat) {
        owner.runtime.scope.launch { owner.snapPredictive(backEvent.progress) }
    }

    override fun handleOnBackProgressed(backEvent: BackEventCompat) {
        owner.runtime.scope.launch { owner.snapPredictive(backEvent.progress) }
    }

    override fun handleOnBackCancelled() {
        owner.runtime.scope.launch { owner.cancelBackEffect() }
    }
}
