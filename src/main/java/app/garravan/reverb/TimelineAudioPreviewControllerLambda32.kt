/*
 * The silencing steps on a preview AudioTrack, chosen by classId: 2 pauses the track and 3 flushes
 * it. PreviewTrackQuietOwner.silence runs them in that order when the track is released.
 */
package app.garravan.reverb

import android.media.AudioTrack

class TimelineAudioPreviewControllerLambda32(private val track: AudioTrack, private val classId: Byte) : () -> Unit {
    override fun invoke() {
        if (classId.toInt() == 2) track.pause() else track.flush()
    }
}
