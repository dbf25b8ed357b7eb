package app.garravan.reverb

import androidx.lifecycle.Lifecycle

import garravan.ui.reverb.onboarding.OnboardingPermission

private class PermissionRequestAction(
    private val receiver: NativeOnboardingScreenOwner
) : (Any?) -> Unit {
    override operator fun invoke(p: Any?) {
        val permission = p as OnboardingPermission
    if (
(receiver.closed || !receiver.showingOnboarding || receiver.visiblePage != 0) ||
            receiver.configuration == null
        ) {
            return
        }
        val sequence = receiver.permissionSequence
        // Status is computed as interactive only while finishing is idle, which feeds the
        // interactionEnabled check below.
        val interactive = receiver.finishState == OnboardingFinishState.IDLE
        val current = receiver.permissionStatus(interactive)
        if (
            receiver.activity.lifecycleRegistry.currentState < Lifecycle.State.RESUMED ||
            !current.interactionEnabled ||
            sequence.pending != null ||
            !OnboardingPermissionRequestSequence.missing(current, permission)
        ) {
            return
        }
        // Each permission owns one bit by ordinal; for ordinal 2, 1 shl 2 sets bit value 4 and
        // leaves earlier bits set.
        sequence.attemptedMask = sequence.attemptedMask or (1 shl permission.ordinal)
        sequence.pending = permission
        // Flags from an earlier request are cleared so a stale pause cannot complete this new one.
        sequence.batteryLeftForeground = false
        sequence.settingsReview = false
        sequence.settingsLeftForeground = false
        receiver.launchPermission(permission, requestIfNeeded = true)
    }
}
