/*
 * Immutable snapshot of recording playback; matches uses samePlaybackRecording and is false
 * whenever no recording is held, whatever the other fields say.
 */
package app.garravan.reverb

import garravan.ui.common.PlaybackPositionAnchor

data class RecordingPlaybackState(val recording: RecordingEntity? = null, val prepared: Boolean = false, val playing: Boolean = false, val positionMillis: Int = 0, val durationMillis: Int = 0, val generation: Long = 0, val wantsPlayback: Boolean = false, val transportIntentRevision: Long = 0, val playbackAnchor: PlaybackPositionAnchor? = null) {
    fun matches(entity: RecordingEntity): Boolean = recording != null &&
        samePlaybackRecording(recording, entity)
}
