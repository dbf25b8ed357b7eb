package app.garravan.reverb

import garravan.ui.reverb.InlineFineSeekTarget

// Enters trim mode with the full recording selected once a trim was requested and the player is ready.
fun reconcileEffectsRequested(requested: Boolean, revision: NativeRecordingInlinePlayerController.Revision, controller: NativeRecordingInlinePlayerController, consumed: () -> Unit) { if (!requested) { return }; val source: NativeRecordingInlinePlayerController = controller; if (source.trimSaving || !revision.prepared || revision.duration <= 0) { return }; val gate = source.input.playbackOwner; gate?.let { value -> if (value.initialAutoStartAvailable) { value.initialAutoStartAvailable = false } }; revision.playbackBookkeeping.initialAutoStartPending = false; if (revision.isPlaying) { runCatching { revision.pauseStartedMediaPlayer(false) }; revision.isPlaying = false }; revision.trimStartMillis = 0; revision.trimEndMillis = revision.duration; revision.fineSeekTarget = InlineFineSeekTarget.TRIM_START; revision.currentPosition = 0; revision.seekTo(0, false); revision.trimError = null; revision.trimMode = true; consumed() }
