/*
 * Handles MediaPlayer errors by releasing the revision's player and, for a revision that is still
 * live, reporting the failure through the controller's callbacks.
 */
package app.garravan.reverb

import android.media.MediaPlayer
import app.garravan.reverb.NativeRecordingInlinePlayerController.Revision

private class ErrorListener(
    private val revision: Revision,
    private val controller: NativeRecordingInlinePlayerController,
) : MediaPlayer.OnErrorListener {
    override fun onError(
        player: MediaPlayer,
        what: Int,
        extra: Int,
    ): Boolean {
        val isCurrentPlayer = revision.mediaPlayer === player
        val active = !revision.playbackBookkeeping.released && isCurrentPlayer
        // Release needs only a current, unreleased player; the failure callback also requires the
        // revision not to be disposed.
        val currentRevision = !revision.playbackBookkeeping.released &&
            !revision.disposed &&
            isCurrentPlayer
        val onPlaybackFailed = controller.input.callbacks.onPlaybackFailed
        if (active) {
            revision.releasePlayer()
            if (currentRevision) {
                onPlaybackFailed()
            }
        }
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        return true
    }
}
