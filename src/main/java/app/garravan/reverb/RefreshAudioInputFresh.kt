/*
 * Reads and writes the recorder preferences behind onboarding: the buffer, audio and silence
 * settings, a committed flag for the restart invitation, and a check of that flag. The
 * write and the check share the RESTART_ACCESS_INVITATION_HANDLED key, and the check consults
 * RestartAccessInvitation.state.onFailure first.
 */
package app.garravan.reverb

import android.content.Context
import garravan.ui.reverb.AboutRepositoryRowExternalSyntheticLambda1

/** Loads the durable buffer, audio and silence settings off the main thread. */
internal suspend fun NativeOnboardingScreenOwner.loadOnboardingConfiguration(): OnboardingConfiguration =
    loadOnboardingConfiguration(appContext)

/** The onboarding configuration from the stored recorder and silence-gate preferences. */
internal fun loadOnboardingConfiguration(context: Context): OnboardingConfiguration =
    // All reads happen under the retention persistence lock, so a settings commit is not seen half
    // written.
    PcmNormalizer.withRetentionPersistenceLock {
        AboutRepositoryRowExternalSyntheticLambda1(context, 14).invoke() as OnboardingConfiguration
    }

/** Commits the handled flag and returns the failure instead of throwing it. */
internal fun NativeOnboardingScreenOwner.recordRestartInvitationHandled(): Exception? {
    return try {
        // commit() writes synchronously and returns false on failure; check turns false into an
        // IllegalStateException, which the catch returns like any other exception.
        check(
            RecorderPreferences.getRecorderPreferences(appContext)
                .edit()
                .putBoolean("RESTART_ACCESS_INVITATION_HANDLED", true)
                .commit()
        ) {
            "Preference commit returned false"
        }
        null
    } catch (error: Exception) {
        error
    }
}

/**
 * Reports whether the restart invitation was handled.
 *
 * A persisted handled flag is cached, so later checks skip the preference read.
 */
internal fun NativeOnboardingScreenOwner.restartInvitationHandled(): Boolean {
    val cache = RestartAccessInvitation.state.onFailure as java.util.concurrent.atomic.AtomicBoolean
    // Only true is cached, so while the flag is unset every call reads the preference again.
    if (!cache.get()) {
        val persisted = RecorderPreferences.getRecorderPreferences(appContext)
            .getBoolean("RESTART_ACCESS_INVITATION_HANDLED", false)
        if (persisted) {
            cache.set(true)
        }
    }
    return cache.get()
}
