/*
 * Tracks whether permission screens took the activity out of the foreground and, on resume,
 * completes those requests and re-reads the microphone and storage grants. Pause only sets flags
 * on the shared permission sequence, and resume consumes them. While onboarding shows, resume
 * refreshes optional statuses, audio input and the prompt; otherwise only a changed grant restarts
 * the permission flow. Every resume ends with publish.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import garravan.ui.reverb.onboarding.OnboardingPermission

private class PermissionLifecycleObserver(
    private val owner: NativeOnboardingScreenOwner
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val sequence = owner.permissionSequence
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                // A pause while the battery request is pending is recorded so the next resume can
                // count that request as completed.
                if (sequence.pending == OnboardingPermission.BATTERY) {
                    sequence.batteryLeftForeground = true
                }
                // During a settings review, any pause marks that the user left for settings,
                // whatever permission is pending.
                if (sequence.settingsReview) {
                    sequence.settingsLeftForeground = true
                }
            }
            Lifecycle.Event.ON_RESUME -> {
                if (sequence.batteryLeftForeground) {
                    sequence.completed(OnboardingPermission.BATTERY)
                }
                if (sequence.settingsLeftForeground) {
                    // Completes whichever request is pending; when nothing is pending, nothing
                    // happens.
                    sequence.pending?.let(sequence::completed)
                }
                // The old grants are kept so the non-onboarding branch can tell whether either one
                // changed.
                val previousMic = owner.microphoneAllowed
                val previousStorage = owner.storageAllowed
                owner.microphoneAllowed = owner.hasMicrophonePermission()
                owner.storageAllowed = owner.hasLegacyStoragePermission()
                owner.requiredPermissionsGranted = owner.microphoneAllowed && owner.storageAllowed
                if (owner.showingOnboarding) {
                    owner.refreshOptionalPermissionStatus()
                    owner.refreshAudioInput()
                    owner.schedulePermissionPrompt()
                } else if (
                    owner.microphoneAllowed != previousMic ||
                    owner.storageAllowed != previousStorage
                ) {
                    owner.beginPermissionFlow()
                }
                owner.publish()
            }
            else -> Unit
        }
    }
}
