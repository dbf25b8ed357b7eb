/*
 * Runs the long-lived coroutines of an attached onboarding owner. Each one reads and writes that
 * owner's shared mutable fields and calls publish() to re-render the screen. The finish-state
 * collectors react to terminal outcomes. A revision watcher and a refresh loop reload the audio
 * configuration off the main thread, and the restart invitation is loaded once. Permission prompts
 * advance one at a time, tracked by a bitmask of requests already attempted.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import garravan.ui.reverb.onboarding.OnboardingPermission

/** Coroutine bodies launched by [NativeOnboardingScreenOwner] while it is attached. */
internal class NativeOnboardingScreenOwnerAttach(
    private val owner: NativeOnboardingScreenOwner,
) { suspend fun collectOnboardingFinish() {
        // Each emitted finish state is stored on the owner and published before any side effect,
        // so the screen shows the state even when the activity is about to finish.
        processOnboardingFinish.state.collect { result ->
            owner.finishState = result
            owner.publish()
            // These four outcomes end the attempt without a plain commit. Any permission request
            // still awaiting a result is detached and the resume wait is cleared, so a stale
            // request is not acted on later.
            if (
                result == OnboardingFinishState.FAILED ||
                result == OnboardingFinishState.QUARANTINED ||
                result == OnboardingFinishState.LOCKDOWN ||
                result == OnboardingFinishState.COMMITTED_BACKGROUND_RECOVERY
            ) {
                owner.detachPendingPermission()
                owner.permissionAwaitingResumeState.update { false }
            }
            // On COMMITTED the compose view is refreshed and the onboarding gesture unblocked, and
            // only after that is the activity asked to finish.
            if (result == OnboardingFinishState.COMMITTED) {
                owner.updateComposeView()
                unblockOnboardingGesture()
                owner.activity.finish()
            }
        }
    }

    /** Skips the current revision and refreshes the audio input on every later one. */
    suspend fun watchRevision() {
        // drop(1) discards the first emission seen on collection, so only revisions that arrive
        // after attaching trigger a refresh.
        SilenceGatePreferences.revision.drop(1).collect {
            owner.onboardingRefreshRequested = true
            // inputRefreshPending is set before the call so a refresh loop that is already running
            // sees that another pass is needed.
            owner.inputRefreshPending = true
            owner.refreshAudioInput()
        }
    }

    private suspend fun collectOnboardingFinishAgain() {
        processOnboardingFinish.state.collect { result ->
            owner.finishState = result
            owner.publish()
            if (
                result == OnboardingFinishState.FAILED ||
                result == OnboardingFinishState.QUARANTINED ||
                result == OnboardingFinishState.LOCKDOWN ||
                result == OnboardingFinishState.COMMITTED_BACKGROUND_RECOVERY
            ) {
                owner.detachPendingPermission()
                owner.permissionAwaitingResumeState.update { false }
            }
            if (result == OnboardingFinishState.COMMITTED) {
                owner.updateComposeView()
                unblockOnboardingGesture()
                owner.activity.finish()
            }
        }
    }

    /**
     * repeatOnLifecycle starts collection each time the activity reaches RESUMED and cancels it
     * when the activity drops below that state. Finish states are therefore handled only in the
     * foreground, and the call suspends until the lifecycle is destroyed.
     */
    suspend fun collectResumedOnboardingFlow() { owner.activity.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            collectOnboardingFinishAgain()
        } }

    suspend fun refreshAudioInput() { try {
            while (true) {
                // The flag is cleared before loading, so a request that arrives during the load
                // sets it again and the check below runs one more pass. For example, two revision
                // changes during a single load cause exactly one extra pass.
                owner.inputRefreshPending = false
                try {
                    val configuration = withContext(Dispatchers.IO) {
                        loadOnboardingConfiguration(owner.appContext)
                    }
                    applyRefreshedConfiguration(configuration)
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so the job stops instead of being reported as a
                    // load failure.
                    throw cancelled
                } catch (failure: Exception) {
                    // Errors are shown only while the onboarding screen is open; in that case the
                    // loop also exits at the check below.
                    if (!owner.closed && owner.showingOnboarding) {
                        val activity = owner.activity
                        AppFeedbackCenter.post(
                            actionableErrorMessage(
                                activity,
                                activity.getString(R.string.recorder_state_persist_failed),
                                failure,
                            ),
                            FeedbackTone.ERROR,
                        )
                    }
                }
                if (
                    !owner.inputRefreshPending ||
                    owner.closed ||
                    !owner.showingOnboarding
                ) {
                    break
                }
            }
        } finally {
            // Runs on normal exit, failure and cancellation alike, so the owner never keeps a
            // finished refresh job recorded.
            owner.inputRefreshJob = null
        } }

    /**
     * Merges the loaded audio, compression, silence and input fields into the current
     * configuration and keeps its other fields. Nothing changes if the screen is closed or if the
     * configuration or draft is still null.
     */
    private fun applyRefreshedConfiguration(configuration: OnboardingConfiguration) { val current = owner.configuration
        val draft = owner.draft
        if (!owner.closed && owner.showingOnboarding && current != null && draft != null) {
            // The selection is captured before refreshUntouchedAudio so that any change it makes
            // to the draft can be detected below.
            val previousAudio = draft.selectedAudio
            draft.refreshUntouchedAudio(configuration.audio)
            owner.configuration = current.copy(
                audio = configuration.audio,
                compressionAvailable = configuration.compressionAvailable,
                silenceValid = configuration.silenceValid,
                input = configuration.input,
            )
            // A different input or a changed audio selection invalidates earlier edits, so
            // editRevision is bumped and a running calibration is cancelled as interrupted.
            if (
                current.input != configuration.input ||
                previousAudio != draft.selectedAudio
            ) {
                owner.editRevision += 1L
                owner.calibrationBinding.controller.cancel(interrupted = true)
            }
            owner.publish()
        }
    }

    /**
     * Reads the optional restart invitation off the main thread and republishes the
     * screen once the read has ended, whatever its outcome.
     */

    suspend fun loadRestartInvitation() { val appContext = owner.appContext
        try {
            withContext(Dispatchers.IO) {
                owner.restartInvitationHandled()
            }
            // Set only on success; a failed read leaves it unset and reports an error instead.
            owner.restartInvitationLoaded = true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            AppFeedbackCenter.post(
                actionableErrorMessage(
                    appContext,
                    appContext.getString(R.string.restart_invitation_read_failed),
                    error,
                ),
                FeedbackTone.ERROR,
            )
        } finally {
            // The load handle is cleared and the screen republished whatever the outcome, unless
            // the owner has closed.
            owner.restartInvitationLoad = null
            if (!owner.closed) {
                owner.publish()
            }
        }
    }

    /**
     * Attempts the next missing permission request, skipping permissions already
     * attempted and waiting while one platform result is still pending.
     */

    suspend fun promptNextPermission() { yield()
        // After one yield, the job handle is cleared so a new prompt job can be recorded while
        // this one runs.
        owner.permissionPromptJob = null
        var nextPermission: OnboardingPermission? = null
        if (!owner.closed && owner.showingOnboarding && owner.visiblePage == 0) {
            val sequence = owner.permissionSequence
            // Recovery counts as possible only while no finish attempt has started.
            val status = owner.permissionStatus(canRecover = owner.finishState == OnboardingFinishState.IDLE)
            val ready = owner.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            // A request starts only when the activity is resumed, interaction is enabled and no
            // earlier request awaits its result, so at most one platform request is pending.
            if (ready && status.interactionEnabled && sequence.pending == null) {
                // Picks the first permission in requestOrder whose bit is clear in attemptedMask
                // and that is still missing. ALL_FILES is skipped while recovery is allowed. For
                // example, a candidate with ordinal 2 is tested against bit 1 shl 2 = 4.
                nextPermission = OnboardingPermissionRequestSequence.requestOrder.firstOrNull { candidate ->
                    (sequence.attemptedMask and (1 shl candidate.ordinal)) == 0 &&
                        OnboardingPermissionRequestSequence.missing(status, candidate) &&
                        (candidate != OnboardingPermission.ALL_FILES || !status.recoveryAllowed)
                }
                if (nextPermission != null) {
                    // The bit is set before launching, so each permission is asked at most once
                    // per sequence even if it is denied. The foreground and settings flags are
                    // reset for the new request.
                    sequence.attemptedMask = sequence.attemptedMask or (1 shl nextPermission.ordinal)
                    sequence.pending = nextPermission
                    sequence.batteryLeftForeground = false
                    sequence.settingsReview = false
                    sequence.settingsLeftForeground = false
                }
            }
            nextPermission?.let { owner.launchPermission(it, review = false) }
        } }
}
