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
        SubmitCommittedDurableUiBooleanAttemptRef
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

    /**
     * Commits the draft's buffer and audio choices off the main thread. The state is RUNNING until
     * the commit reports; a commit that fails or throws posts an error and returns to IDLE, so
     * finishing can be tried again. Ignored while a finish is already running or has succeeded.
     */
    internal fun finish(activity: MainActivity, configuration: OnboardingConfiguration, draft: NativeOnboardingDraft) {
        if (!mutableState.compareAndSet(OnboardingFinishState.IDLE, OnboardingFinishState.RUNNING)) return
        val application = activity.applicationContext
        val oneShot = draft.oneShotEnabled
        val looping = draft.loopingEnabled
        val originalAudio = draft.originalAudio
        val selectedAudio = draft.selectedAudio
        submit({
            runDurableUiBooleanAttempt {
                commitOnboardingFinish(application, oneShot, looping, originalAudio, selectedAudio)
            }
        }) {
            AppFeedbackCenter.post(application.getString(R.string.recorder_state_persist_failed), FeedbackTone.ERROR)
        }
    }
}

/** The one finish coordinator of the process; the onboarding owner and MainActivity read its state. */
val processOnboardingFinish = OnboardingFinishCoordinator()
