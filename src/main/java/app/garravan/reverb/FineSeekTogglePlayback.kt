/*
 * Toggles an inline player from fine-seek controls once a prepared, unreleased, row-owning player
 * is present on an active, resumed screen with no trim save running: it cancels a pending seek
 * resume, pauses, or restarts playback through seekTo.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle

/** Toggles playback from the fine-seek controls, cancelling a pending seek resume first. */
internal class FineSeekTogglePlayback(
    private val owner: NativeRecordingInlinePlayerController.Revision
) : () -> Unit {
    override fun invoke(): Unit = with(owner) {
        val activeMediaPlayer = mediaPlayer
        if (activeMediaPlayer == null || !prepared || playbackBookkeeping.released ||
            controller.trimSaving || !controller.input.screenActive ||
            !ownsPlaybackRow() ||
            controller.lifecycleOwner.lifecycle.currentState < Lifecycle.State.RESUMED
        ) return@with
        runCatching {
            when {
                // A pending seek that will resume counts as playing, so a tap only drops that
                // resume and its owner, with no pause or new seek.
                playbackBookkeeping.seeks.pending && playbackBookkeeping.seeks.resume -> {
                    playbackBookkeeping.seeks.resume = false
                    playbackBookkeeping.seekResumeOwner = null
                }
                activeMediaPlayer.isPlaying -> {
                    activeMediaPlayer.pause()
                    isPlaying = false
                }
                else -> seekTo(
                    when {
                        trimMode -> trimPlaybackStartMillis()
                        // At the end, for example position 60000 of duration 60000, playback
                        // restarts from 0.
                        currentPosition < duration -> currentPosition
                        else -> 0
                    },
                    resume = true
                )
            }
        }.onFailure {
            // Any failure from pause or seekTo releases the player before reporting it.
            releasePlayer()
            controller.input.callbacks.onPlaybackFailed()
        }
    }
}
