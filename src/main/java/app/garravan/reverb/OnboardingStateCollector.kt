/*
 * Collects three flows, and classId picks which one: finish-state updates, a numeric signal that
 * refreshes the audio input, and a final finish result. A SUCCEEDED result, while the activity is
 * resumed and neither finishing nor destroyed, clears all onboarding state. It then closes the
 * calibration binding, if one exists, and hands over to the permission flow.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.FlowCollector

internal class OnboardingStateCollector(
    private val owner: NativeOnboardingScreenOwner,
    private val classId: Byte
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (classId.toInt()) {
            0 -> {
                val finishState = value as OnboardingFinishState
                val wasFinishing = owner.finishState != OnboardingFinishState.IDLE
                owner.finishState = finishState
                // The input is refreshed only when a non-IDLE finish state returns to IDLE. An
                // IDLE state followed by another IDLE does not refresh it.
                if (wasFinishing && finishState == OnboardingFinishState.IDLE) owner.refreshAudioInput()
                owner.publish()
            }
            1 -> {
                (value as Number).toLong()
                owner.refreshAudioInput()
            }
            else -> {
                val finishState = value as OnboardingFinishState
                // Lifecycle.State is ordered, so the check at least RESUMED holds only in the
                // RESUMED state.
                if (finishState == OnboardingFinishState.SUCCEEDED && owner.showingOnboarding && !owner.activity.isFinishing &&
                    !owner.activity.isDestroyed &&
                    owner.activity.lifecycleRegistry.currentState >= Lifecycle.State.RESUMED
                ) {
                    owner.configuration = null
                    owner.draft = null
                    owner.showingOnboarding = false
                    owner.histogramRaw = null
                    owner.histogram = null
                    // Checking the delegate first avoids creating a calibration binding only to
                    // close it.
                    if (owner.calibrationBindingDelegate.isInitialized()) {
                        owner.calibrationBinding.close()
                    }
                    owner.beginPermissionFlow()
                    owner.publish()
                }
            }
        }
    }
}
