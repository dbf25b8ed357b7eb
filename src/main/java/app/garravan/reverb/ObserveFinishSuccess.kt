/*
 * While the activity is resumed, each finish-success signal marks onboarding completed and
 * releases the orientation lock, ignoring release failures.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

private suspend fun NativeOnboardingScreenOwner.observeFinishSuccess() {
    activity.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        finishSuccessBoundary.collect {
            finishState = OnboardingFinishState.COMPLETED
            runCatching { orientationLock.release() }
        }
    }
}
