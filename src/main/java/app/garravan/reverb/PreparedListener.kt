/*
 * Records a revision's prepared state and real duration once its MediaPlayer finishes preparing,
 * then fits the trim end and position to that duration.
 */
package app.garravan.reverb

import android.media.MediaPlayer
import app.garravan.reverb.NativeRecordingInlinePlayerController.Revision

private class PreparedListener(
    private val revision: Revision,
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        val bookkeeping = revision.playbackBookkeeping
        if (bookkeeping.released || revision.disposed || revision.mediaPlayer !== player) {
            return
        }
        revision.prepared = true
        val preparedDuration = revision.duration
        revision.duration = player.duration.coerceAtLeast(1)
        // Outside trim mode, or when the trim end was within 1 ms of the old duration, the end
        // follows the new duration; for example, old 5000, end 4999 and new 6200 give an end of
        // 6200.
        if (!revision.trimMode || revision.trimEndMillis >= preparedDuration - 1) {
            revision.trimEndMillis = revision.duration
        }
        revision.currentPosition = revision.currentPosition.coerceIn(0, revision.duration)
    }
}
