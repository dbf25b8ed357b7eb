/*
 * Watches the finish process and leaves onboarding when it reports success, but only while
 * onboarding is shown and the activity is resumed and not finishing or destroyed. It then clears
 * the onboarding state, starts the permission flow and publishes.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle

private suspend fun NativeOnboardingScreenOwner.observeFinishSuccessState() {
    processOnboardingFinish.state.collect { state ->
        if (
            state == OnboardingFinishState.SUCCEEDED &&
            showingOnboarding &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            activity.lifecycleRegistry.currentState.isAtLeast(
                Lifecycle.State.RESUMED
            )
        ) {
            configuration = null
            draft = null
            showingOnboarding = false
            histogramRaw = null
            histogram = null
            // The check ensures the binding is closed only if it was already created.
            if (calibrationBindingDelegate.isInitialized()) {
                calibrationBinding.close()
            }
            beginPermissionFlow()
            publish()
        }
    }
}
