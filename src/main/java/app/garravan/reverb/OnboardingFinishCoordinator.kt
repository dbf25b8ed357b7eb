package app.garravan.reverb

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reports onboarding finish as a StateFlow; success moves to SUCCEEDED, failure reopens setup.
 */
class OnboardingFinishCoordinator {
    private val submitAttempt: (suspend () -> Boolean, (Boolean) -> Unit) -> Unit =
        ::submitCommittedDurableUiBooleanAttempt
    private val mutableState = MutableStateFlow(OnboardingFinishState.IDLE)
    val state: StateFlow<OnboardingFinishState> = mutableState.asStateFlow()

    fun submit(
        attempt: suspend () -> Boolean,
        openSetup: () -> Unit,
    ) {
        // Fresh per submit, so each attempt handles its own first result even if the callback
        // fires twice.
        val attemptFlag = AtomicBoolean(false)

        submitAttempt(attempt) { success ->
            // Only the first reported result is handled.
            if (attemptFlag.compareAndSet(false, true)) {
                if (success) {
                    mutableState.value = OnboardingFinishState.SUCCEEDED
                } else {
                    // State returns to IDLE even if openSetup throws, so finishing can be retried.
                    try {
                        openSetup()
                    } finally {
                        mutableState.value = OnboardingFinishState.IDLE
                    }
                }
            }
        }
    }
}
