/*
 * Mirrors each emitted finish state into the owner and republishes, and a move from any non-IDLE
 * state back to IDLE also refreshes the audio input first.
 */
package app.garravan.reverb

import kotlinx.coroutines.flow.FlowCollector

/** Collects the process-owned finish state into this closeable screen owner. */
internal class FinishStateCollector(
    private val owner: NativeOnboardingScreenOwner
) : FlowCollector<OnboardingFinishState> {
    override suspend fun emit(value: OnboardingFinishState) {
        val previous = owner.finishState
        owner.finishState = value
        if (previous != OnboardingFinishState.IDLE && value == OnboardingFinishState.IDLE) {
            owner.refreshAudioInput()
        }
        owner.publish()
    }
}
