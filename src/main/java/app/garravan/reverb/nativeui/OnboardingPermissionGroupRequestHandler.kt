package app.garravan.reverb.nativeui

import garravan.ui.reverb.onboarding.OnboardingPermission

// Forwards a row's permission request to the current owner while the row can act on it.
class OnboardingPermissionGroupRequestHandler(
    private val group: OnboardingPermissionGroup,
) : (OnboardingPermission) -> Unit {
    override fun invoke(permission: OnboardingPermission) {
        // Requests arriving with no owner, or for a permission without a row, are silently
        // dropped.
        val currentOwner = group.owner ?: return
        val row = group.rows[permission] ?: return
        if (group.view.isAttachedToWindow && row.canRequestNow) {
            currentOwner.request(permission)
        }
    }
}
