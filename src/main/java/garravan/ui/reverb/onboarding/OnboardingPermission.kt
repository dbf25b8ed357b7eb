/*
 * The permissions that onboarding asks for. The declaration order is fixed: request masks are
 * indexed by ordinal and OnboardingPermissionRequestSequence.missing switches on it.
 */
package garravan.ui.reverb.onboarding

enum class OnboardingPermission {
    MICROPHONE,
    STORAGE,
    RECOVERY,
    NOTIFICATIONS,
    BATTERY,
    ALL_FILES,
    OVERLAY,
}
