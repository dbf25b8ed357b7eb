/*
 * Marks playback stopped at the end of the recording when the revision's own MediaPlayer finishes.
 */
package app.garravan.reverb

import android.media.MediaPlayer
import app.garravan.reverb.NativeRecordingInlinePlayerController.Revision

private class CompletionListener(
    private val revision: Revision,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        // Callbacks from a replaced player, or after release or disposal, are ignored.
        if (!revision.playbackBookkeeping.released && !revision.disposed && revision.mediaPlayer === player) {
            revision.playing = false
            revision.currentPosition = revision.duration
        }
    }
}
