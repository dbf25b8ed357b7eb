package app.garravan.reverb

import kotlinx.coroutines.flow.drop

/**
 * Republishes on later silence-gate changes only while onboarding is still shown, so the screen
 * state tracks the stored silence settings.
 */
private suspend fun NativeOnboardingScreenOwner.observeSilenceRevision() {
    // The current revision is skipped; only later changes are handled.
    SilenceGatePreferences.revision.drop(1).collect {
        if (showingOnboarding) {
            publish()
        }
    }
}
