/*
 * Reads and writes the recorder preferences behind onboarding: a snapshot of storage, page, draft
 * and audio settings, a committed flag for the restart invitation, and a check of that flag. The
 * write and the check share the RESTART_ACCESS_INVITATION_HANDLED key, and the check consults
 * RestartAccessInvitation.state.onFailure first.
 */
package app.garravan.reverb

/** Loads durable settings and validates the selected directory off the main thread. */
internal suspend fun NativeOnboardingScreenOwner.loadOnboardingConfiguration(): OnboardingConfiguration {
    // All reads happen inside the block passed to PcmNormalizer.withRetentionPersistenceLock, and
    // the block's result is returned.
    return PcmNormalizer.withRetentionPersistenceLock {
        val preferences = RecorderPreferences.getRecorderPreferences(appContext)
        val target = RecorderActivity.readStorageTarget(appContext, preferences)
        val restoredPage = Onboarding.restoredPage(preferences)
        // A draft is decoded only for pages other than WELCOME and FINISHED; on those pages, or
        // when no string is stored, restoredDraft is null.
        val restoredDraft = preferences
            .takeIf {
                restoredPage != OnboardingPage.WELCOME &&
                restoredPage != OnboardingPage.FINISHED
            }
            ?.getString(OnboardingAppliance.DRAFT_KEY, null)
            ?.let(SetupReview::decodeDraft)
        // Only FINISHED loads the finalized configuration, so at most one of restoredDraft and
        // finalizedConfiguration is non-null.
        val finalizedConfiguration = if (restoredPage == OnboardingPage.FINISHED) {
            SetupReview.finalizedConfigurationFromPreferences(preferences)
        } else {
            null
        }
        OnboardingConfiguration(
            storage = target,
            restoredPage = restoredPage,
            restoredDraft = restoredDraft,
            buffers = RecorderActivity.readBufferConfiguration(preferences),
            audio = RecorderActivity.readOnboardingDraftConfiguration(preferences),
            finalizedConfiguration = finalizedConfiguration
        )
    }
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
    val cache = RestartAccessInvitation.state.onFailure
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
