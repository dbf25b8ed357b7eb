/*
 * Immutable snapshot of one permission row: its kind, text, icon, and allowed or requestable
 * flags.
 */
package garravan.ui.reverb.onboarding

import garravan.ui.reverb.ReverbIcon

internal data class PermissionRowState(
    val kind: OnboardingPermission,
    val marker: String,
    val title: String,
    val body: String?,
    val allowed: Boolean,
    val canRequest: Boolean,
    val icon: ReverbIcon?,
)
