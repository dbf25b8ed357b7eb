/*
 * Starts a fine-seek shuttle at the given speed, but only on a prepared, unreleased revision that
 * owns the playback row, with the screen active, no trim save in progress and the lifecycle at
 * least RESUMED. It records whether playback should resume after scrubbing and marks the revision
 * as scrubbing. The preview controller then drives the shuttle from the current fine-seek target
 * through callbacks that pause and seek the inline player.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle

class FineSeekBeginAdjust(
    private val receiver: NativeRecordingInlinePlayerController.Revision,
    private val controller: NativeRecordingInlinePlayerController,
) : (Float) -> Unit {
    override fun invoke(
        speed: Float,
    ) {
        val state = receiver.playbackBookkeeping
        if (!receiver.prepared || state.released || controller.trimSaving) return
        if (state.fineSeekShuttleActive || !controller.input.screenActive || !receiver.ownsPlaybackRow() ||
            controller.lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED).not()
        ) return
        state.fineSeekPosition.reset()
        // Resume is wanted if the player is playing now or a pending seek asked to resume; that
        // pending request is consumed here and its owner cleared.
        state.resumeAfterScrub = receiver.isPlaying() || state.seeks.resume
        state.seeks.resume = false
        state.seekResumeOwner = null
        // Captured once, so every shuttle seek uses the owner current at shuttle start.
        val owner = controller.input.playbackOwner
        receiver.isScrubbing = true
        state.fineSeekShuttleActive = true
        // Milliseconds to seconds, e.g. 2500 ms gives 2.5.
        val shuttleSeconds = receiver.fineSeekTargetMillis(receiver.currentInlineFineSeekValues()) / 1_000.0
        receiver.fineSeekPreviewController.startShuttle(
            controller.appContext,
            receiver.recording,
            shuttleSeconds,
            speed,
            { receiver.pauseInlinePlayback() },
            { seconds -> receiver.seekInlinePlayerToSeconds(seconds, owner) },
        )
    }
}
