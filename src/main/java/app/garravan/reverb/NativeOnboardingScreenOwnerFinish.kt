/*
 * Commits the onboarding recording choices only when one-shot or looping is enabled, then starts a
 * settings runtime reload. A failed reload is reported but still returns true.
 */
package app.garravan.reverb

import android.content.Context
import app.garravan.reverb.SettingsRuntimeApplyKt.startCommittedSettingsRuntimeReload

/**
 * Commits the onboarding recording choices under the retention persistence lock and,
 * when a commit happened, reloads the runtime settings. Returns whether it committed.
 */
internal fun commitOnboardingFinish(
    application: Context,
    oneShot: Boolean,
    looping: Boolean,
    originalAudio: OnboardingAudioSelection,
    selectedAudio: OnboardingAudioSelection,
): Boolean {
    // && short-circuits, so when neither mode is chosen the lock is never taken and nothing is
    // committed.
    val committed = (oneShot || looping) && withRetentionPersistenceLock {
        RecorderPreferences.commitOnboardingChoices(application, oneShot, looping, originalAudio, selectedAudio)
    }
    if (!committed) {
        return false
    }
    // Only an Exception from the reload is caught here; the feedback post inside is wrapped again
    // to swallow any Throwable, so reporting cannot change the returned result.
    try {
        startCommittedSettingsRuntimeReload(application)
    } catch (failure: Exception) {
        // Reporting the reload failure is best effort; the commit itself already succeeded.
        try {
            AppFeedbackCenter.post(
                actionableErrorMessage(
                    application,
                    application.getString(R.string.settings_apply_failed),
                    failure,
                ),
                FeedbackTone.ERROR,
            )
        } catch (_: Throwable) {
        }
    }
    return true
}
