package app.garravan.reverb

import app.garravan.reverb.nativeui.OnboardingPageContentState

/**
 * Onboarding state published by [NativeOnboardingScreenOwner] for presentation.
 */
data class NativeOnboardingScreenSnapshot(
    val showingOnboarding: Boolean,
    val page: OnboardingPageContentState?,
    val finishing: Boolean,
    val requiredPermissionsGranted: Boolean,
    val showPermissionDenied: Boolean,
    val showRestartAccessInvitation: Boolean
)
