/*
 * Drives the queued-seek state after each MediaPlayer seek. If another position was queued while
 * the seek ran, it issues that seek and stays pending. Otherwise it ends the pending seek, syncs
 * the position and may restart playback. Any exception releases the player and reports a playback
 * failure.
 */
package app.garravan.reverb

import android.media.MediaPlayer
import androidx.lifecycle.Lifecycle
import app.garravan.reverb.NativeRecordingInlinePlayerController.Revision

private class SeekCompleteListener(
    private val revision: Revision,
    private val controller: NativeRecordingInlinePlayerController,
) : MediaPlayer.OnSeekCompleteListener {
    override fun onSeekComplete(player: MediaPlayer) {
        val bookkeeping = revision.playbackBookkeeping
        if (bookkeeping.released || revision.disposed || revision.mediaPlayer !== player) {
            return
        }
        val seeks = bookkeeping.seeks
        // A completion that arrives with no pending seek is ignored.
        if (!seeks.pending) {
            return
        }
        runCatching {
            val queuedPosition = seeks.queuedPosition
            // The queue is cleared before seeking, so a request queued during this seek is picked
            // up when that seek completes.
            seeks.queuedPosition = null
            if (queuedPosition == null) {
                seeks.pending = false
            }
            if (queuedPosition != null) {
                player.seekTo(queuedPosition)
            } else {
                val shouldResume = seeks.resume
                val resumeOwner = bookkeeping.seekResumeOwner
                // The resume intent and its owner are used up here, so they apply to this seek
                // only.
                seeks.resume = false
                bookkeeping.seekResumeOwner = null
                if (!revision.isScrubbing) {
                    revision.currentPosition = player.currentPosition.coerceIn(0, revision.duration)
                    // Resuming needs the requester to still own playback, the screen to be active
                    // and resumed, this row to be owned, and no trim save in progress.
                    val canResume = shouldResume &&
                        controller.input.screenActive &&
                        revision.ownsPlaybackRow() &&
                        !controller.trimSaving &&
                        controller.lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                        resumeOwner != null &&
                        controller.input.isCurrentPlaybackOwner(resumeOwner)
                    if (canResume) {
                        player.start()
                        revision.playing = true
                    }
                }
            }
        }.onFailure {
            revision.releasePlayer()
            controller.input.callbacks.onPlaybackFailed()
        }
    }
}
