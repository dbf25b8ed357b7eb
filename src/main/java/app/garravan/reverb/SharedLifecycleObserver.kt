/*
 * Forwards lifecycle events to one of several UI and state holders, with the variant byte deciding
 * what type target is cast to and how each event is handled. Each branch reacts to a few events
 * and returns early on the rest. Most branches start or allow work on START or RESUME and stop,
 * cancel or clear it on PAUSE, STOP or DESTROY. The cast happens inside the branch, so a target
 * that does not match its variant throws a ClassCastException on its first handled event.
 */
package app.garravan.reverb

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import app.garravan.reverb.nativeui.NativeNotificationDurationWheel

import garravan.ui.animation.view.AttachedFrameLoop
import garravan.ui.components.NativeActionSheet
import garravan.ui.components.NativeFloatingDialog
import garravan.ui.components.NativeModalWindowRuntime
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbPermissionDeniedSheet
import garravan.ui.reverb.onboarding.OnboardingPermission

// Lifecycle observer shared by several owners; variant selects how the target reacts to events.
class SharedLifecycleObserver(private val target: Any, private val variant: Byte) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val obj = target
        when (variant.toInt()) {
            0 -> {
                val nativeSettingsOwner = obj as NativeSettingsOwner
                // Variant 0, settings owner: pausing resets the back confirmation and notifies
                // listeners so the UI reflects the reset.
                if (event == Lifecycle.Event.ON_PAUSE) {
                    nativeSettingsOwner.resetBackConfirmation()
                    nativeSettingsOwner.notifyChanged()
                    return
                }
                if (event == Lifecycle.Event.ON_START) {
                    nativeSettingsOwner.refreshMoveAvailability(false)
                    return
                }
                if (event == Lifecycle.Event.ON_STOP) {
                    nativeSettingsOwner.moveAvailability.hide()
                    return
                }
                // Only RESUME continues past this point, and only once the battery observer is
                // installed.
                if (event != Lifecycle.Event.ON_RESUME || !nativeSettingsOwner.batteryObserverInstalled) {
                    return
                }
                nativeSettingsOwner.refreshBattery()
                val autoStartPermissionRequest = nativeSettingsOwner.autoStartPermissionRequest
                // The request is cleared before it is checked, so each request is used up by
                // exactly one resume even when it does not turn auto-start on.
                nativeSettingsOwner.autoStartPermissionRequest = null
                // Auto-start is switched on only if a request was pending, the owner reports it
                // ready, and restart access is not missing.
                if (autoStartPermissionRequest != null && nativeSettingsOwner.featureOwnerReady(autoStartPermissionRequest) && !nativeSettingsOwner.restartAccessMissing) {
                    nativeSettingsOwner.editSnapshot(nativeSettingsOwner.snapshot.copy(autoStartAfterRestart = true))
                }
                nativeSettingsOwner.notifyChanged()
                val applicationContext: Context = nativeSettingsOwner.context.applicationContext
                AutoStartAfterRestart.refresh(applicationContext)
                return
            }
            1 -> {
                // Variant 1: state saving is allowed from START until STOP, so it is refused while
                // the owner is stopped.
                if (event == Lifecycle.Event.ON_START) {
                    (obj as StateSlots).isAllowingSavingState = true
                    return
                } else {
                    if (event == Lifecycle.Event.ON_STOP) {
                        (obj as StateSlots).isAllowingSavingState = false
                        return
                    }
                    return
                }
            }
            2 -> {
                val onboardingPermission = OnboardingPermission.BATTERY
                val nativeOnboardingScreenOwner = obj as NativeOnboardingScreenOwner
                val permissionSequence: OnboardingPermissionRequestSequence = nativeOnboardingScreenOwner.permissionSequence
                // Variant 2, onboarding: on PAUSE, leaving the foreground is recorded for a
                // pending battery request or an open settings review, so the next START can treat
                // that request as answered.
                if (event == Lifecycle.Event.ON_PAUSE) {
                    if (permissionSequence.pending == onboardingPermission) {
                        permissionSequence.batteryLeftForeground = true
                    }
                    if (permissionSequence.settingsReview) {
                        permissionSequence.settingsLeftForeground = true
                    }
                    nativeOnboardingScreenOwner.publish()
                    return
                }
                if (event != Lifecycle.Event.ON_START) {
                    return
                }
                if (permissionSequence.batteryLeftForeground) {
                    // Battery counts as completed once the user returns after leaving for it.
                    permissionSequence.completed(onboardingPermission)
                }
                if (permissionSequence.settingsLeftForeground) {
                    // After a settings review, any request still pending is completed; if none is
                    // pending, nothing happens.
                    val pending = permissionSequence.pending
                    if (pending != null) {
                        permissionSequence.completed(pending)
                    }
                }
                // The old values are kept so a change in either grant can be detected after the
                // refresh.
                val microphoneAllowed = nativeOnboardingScreenOwner.microphoneAllowed
                val storageAllowed = nativeOnboardingScreenOwner.storageAllowed
                nativeOnboardingScreenOwner.microphoneAllowed = nativeOnboardingScreenOwner.hasMicrophonePermission()
                val storageGranted = nativeOnboardingScreenOwner.hasLegacyStoragePermission()
                nativeOnboardingScreenOwner.storageAllowed = storageGranted
                val microphoneGranted = nativeOnboardingScreenOwner.microphoneAllowed
                // Required means both microphone and legacy storage are granted.
                nativeOnboardingScreenOwner.requiredPermissionsGranted = microphoneGranted && storageGranted
                if (nativeOnboardingScreenOwner.showingOnboarding) {
                    nativeOnboardingScreenOwner.refreshOptionalPermissionStatus()
                    nativeOnboardingScreenOwner.refreshAudioInput()
                    nativeOnboardingScreenOwner.schedulePermissionPrompt()
                } else if (microphoneGranted != microphoneAllowed || storageGranted != storageAllowed) {
                    nativeOnboardingScreenOwner.beginPermissionFlow()
                }
                if (!nativeOnboardingScreenOwner.showingOnboarding) {
                    nativeOnboardingScreenOwner.refreshRestartInvitation()
                }
                nativeOnboardingScreenOwner.publish()
                return
            }
            3 -> {
                val nativeRangeExportOwner = obj as NativeRangeExportOwner
                val state: RangeExportEditorState = nativeRangeExportOwner.state
                // Variant 3: RESUME allows playback only while the visualizer is visible, and
                // PAUSE or STOP always disallows it.
                if (event == Lifecycle.Event.ON_RESUME) {
                    state.playbackAllowed = nativeRangeExportOwner.visualizerVisible
                    return
                } else {
                    if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                        state.playbackAllowed = false
                        return
                    }
                    return
                }
            }
            4 -> {
                // Variant 4: PAUSE, STOP and DESTROY all cancel the calibration controller,
                // passing false.
                if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
                    (obj as NativeSettingsCalibrationBinding).controller.cancel(false)
                    return
                }
                return
            }
            5 -> {
                // Variant 5: the frame loop binds on START and unbinds on STOP.
                if (event == Lifecycle.Event.ON_START) {
                    (obj as AttachedFrameLoop).bindIfNeeded()
                    return
                } else {
                    if (event == Lifecycle.Event.ON_STOP) {
                        (obj as AttachedFrameLoop).unbindCurrentConnection()
                        return
                    }
                    return
                }
            }
            6 -> {
                val recordingOpenActivity = obj as RecordingOpenActivity
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Variant 6: resuming drains any results queued for the activity.
                    recordingOpenActivity.resultDelivery.drain()
                    return
                } else {
                    if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_DESTROY) {
                        // Retire the delivery once; later results are reported as failures.
                        val resultDelivery: RecordingOpenResultDelivery = recordingOpenActivity.resultDelivery
                        // PAUSE followed by DESTROY reaches this point twice, and the flag turns
                        // the second pass into a no-op.
                        if (resultDelivery.retired) {
                            return
                        }
                        // Both flags are set before the final drain, so that drain already sees
                        // the delivery as retired.
                        resultDelivery.reportFailureAfterRetirement = true
                        resultDelivery.retired = true
                        resultDelivery.drain()
                        return
                    }
                    return
                }
            }
            7 -> {
                // Variant 7: the wheel is reset only on PAUSE or STOP.
                if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                    val nativeNotificationDurationWheel = obj as NativeNotificationDurationWheel
                    // Drop any interaction still in progress on the wheel.
                    val binding: NotificationDurationBinding = nativeNotificationDurationWheel.binding
                    binding.interactionRevision = null
                    binding.ownerRevision = null
                    binding.pendingSeconds = null
                    // Listeners hear of the change only after all three fields are null, so they
                    // never see a partly cleared binding.
                    nativeNotificationDurationWheel.interactionChanged.invoke()
                    return
                }
                return
            }
            8 -> {
                val sheet = obj as ReverbPermissionDeniedSheet
                // Variant 8 rebinds the sheet on every event, not just one. The host must be a
                // ReverbEnvironment or the cast throws.
                sheet.bind(sheet.host as ReverbEnvironment)
                return
            }
            9 -> {
                val nativeActionSheet = obj as NativeActionSheet
                val runtime: NativeModalWindowRuntime = nativeActionSheet.runtime
                // Variant 9: the modal runtime follows START and STOP, and DESTROY dismisses the
                // sheet.
                if (event == Lifecycle.Event.ON_START) {
                    runtime.setStarted(true)
                    return
                }
                if (event == Lifecycle.Event.ON_STOP) {
                    runtime.setStarted(false)
                    return
                } else {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        nativeActionSheet.dismiss()
                        return
                    }
                    return
                }
            }
            else -> {
                // Every variant above 9 is treated as a floating dialog.
                val nativeFloatingDialog = obj as NativeFloatingDialog
                val runtime: NativeModalWindowRuntime = nativeFloatingDialog.runtime
                if (event == Lifecycle.Event.ON_START) {
                    runtime.setStarted(true)
                    // A frame is requested right after starting, so drawing resumes.
                    nativeFloatingDialog.requestFrame()
                    return
                } else if (event == Lifecycle.Event.ON_STOP) {
                    runtime.setStarted(false)
                    // The posted frame callback is removed and callbackPosted is cleared together,
                    // keeping the flag in step with the choreographer.
                    nativeFloatingDialog.choreographer.removeFrameCallback(nativeFloatingDialog.frameCallback)
                    nativeFloatingDialog.callbackPosted = false
                    return
                } else {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        // DESTROY dismisses the dialog, which ends its window.
                        nativeFloatingDialog.dismiss()
                        return
                    }
                    return
                }
            }
        }
    }
}
