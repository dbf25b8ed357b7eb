/*
 * Holds one onboarding permission row: its kind, display texts, whether it is allowed and whether
 * it can be requested.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.onboarding.OnboardingPermission

internal data class PermissionRowState(
    val kind: OnboardingPermission,
    val marker: String,
    val title: String,
    val body: String?,
    val allowed: Boolean,
    val canRequest: Boolean,
)
