/*
 * One LifecycleEventObserver serves four uses, chosen by classId, and each use casts its two
 * captured values and reacts to particular lifecycle events. The uses are: giving the activity's
 * back-invoked dispatcher to an OnBackPressedDispatcher on create, pausing and restarting inline
 * playback and waveform reads around stop, start, resume and pause, and releasing onboarding
 * owners on destroy. Every other event is ignored.
 */
package androidx.activity

import garravan.ui.common.SlotHolder3
import garravan.ui.common.SlotHolder4
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.garravan.reverb.NativeRecordingInlinePlayerController
import app.garravan.reverb.nativeui.OnboardingPageContentView
import garravan.ui.reverb.onboarding.OnboardingPermissionGroup

class ComponentActivityExternalSyntheticLambda13(
    private val primary: Any?,
    private val secondary: Any?,
    private val classId: Byte,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (classId.toInt()) {
            0 -> {
                val dispatcher = primary as OnBackPressedDispatcher
                val activity = secondary as ComponentActivity
                // Only ON_CREATE links the dispatcher to the activity's OnBackInvokedDispatcher.
                if (event == Lifecycle.Event.ON_CREATE) {
                    dispatcher.setOnBackInvokedDispatcher(activity.onBackInvokedDispatcher)
                }
            }
            1 -> {
                val revision = primary as NativeRecordingInlinePlayerController.Revision
                val owner = secondary as NativeRecordingInlinePlayerController
                when (event) {
                    Lifecycle.Event.ON_STOP -> {
                        // On stop, the trim UI is hidden before playback pauses. A trim receiver
                        // that is absent is skipped.
                        owner.activeTrimReceiver.get()?.setUiVisible(false)
                        revision.pauseForLifecycle()
                    }
                    Lifecycle.Event.ON_START -> {
                        owner.activeTrimReceiver.get()?.setUiVisible(owner.input.screenActive)
                        val start = revision.playbackBookkeeping
                        val current = owner.input.playbackOwner
                        val firstFrame = revision.prepared
                        // Auto-start needs all of the following: no trim save, no trim request,
                        // not in trim mode, an active screen, and this revision owning the
                        // playback row.
                        val autoStart = !owner.trimSaving &&
                            !owner.input.trimRequested &&
                            !revision.trimMode &&
                            owner.input.screenActive &&
                            revision.ownsPlaybackRow()
                        // The one-shot auto-start token is consumed only once the prepared
                        // player may start playing in its own row.
                        val pendingStart = start.initialAutoStartPending
                        // consumeInitialAutoStart() is the last operand, so it runs only after the
                        // prepared frame, the pending token, autoStart and a non-null playback
                        // owner have all been confirmed.
                        val startOrdinary = firstFrame &&
                            pendingStart &&
                            autoStart &&
                            current != null &&
                            current.consumeInitialAutoStart()
                        if (startOrdinary) {
                            // Clearing the local pending flag means later ON_START events skip
                            // auto-start even if playback stops.
                            start.initialAutoStartPending = false
                            revision.startOrdinaryPlaybackIfNeeded()
                        }
                    }
                    Lifecycle.Event.ON_RESUME -> {
                        // Waveform work starts on resume, and any pending waveform read is revoked
                        // on pause.
                        revision.startWaveformIfAllowed()
                    }
                    Lifecycle.Event.ON_PAUSE -> {
                        revision.revokePendingWaveformRead()
                    }
                    else -> Unit
                }
            }
            2 -> {
                val view = primary as OnboardingPageContentView
                val owner = secondary as SlotHolder4
                // Both onboarding cases release their owner only on ON_DESTROY.
                if (event == Lifecycle.Event.ON_DESTROY) view.releaseOwner(owner)
            }
            else -> {
                val permission = primary as OnboardingPermissionGroup
                val owner = secondary as SlotHolder3
                if (event == Lifecycle.Event.ON_DESTROY) permission.releaseOwner(owner)
            }
        }
    }
}
