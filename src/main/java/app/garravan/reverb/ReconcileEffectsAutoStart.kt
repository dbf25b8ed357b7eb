/*
 * Starts playback once, from the current position, when the first auto-start is still pending.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle

/**
 * Requires a prepared player, a RESUMED lifecycle, an active screen and row ownership. It also
 * needs no trim to be requested, active or saving, and the gate to allow auto-start. Both flags
 * are cleared before seeking.
 */
fun reconcileEffectsAutoStart(revision: NativeRecordingInlinePlayerController.Revision, input: NativeInlinePlayerInput, prepared: Boolean, controller: NativeRecordingInlinePlayerController) { val playbackBookkeeping = revision.playbackBookkeeping; val gate = input.playbackOwner; val lifecycleReady = controller.lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED); val playbackBlocked = !input.screenActive || !revision.ownsPlaybackRow() || input.trimRequested || revision.trimMode || controller.trimSaving; val autoStartReady = prepared && playbackBookkeeping.initialAutoStartPending; if (autoStartReady && lifecycleReady && !playbackBlocked && gate?.initialAutoStartAvailable == true) { gate.initialAutoStartAvailable = false; playbackBookkeeping.initialAutoStartPending = false; revision.seekTo(revision.currentPosition, true) } }
