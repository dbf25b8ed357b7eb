package app.garravan.reverb

import kotlinx.coroutines.delay

// Follows the player position and stops playback at the trim end while in trim mode.
suspend fun NativeRecordingInlinePlayerController.Revision.pollPlaybackPosition() { delay(48L); while (!playbackBookkeeping.released) { if (!playbackBookkeeping.seeks.pending) { val current = runCatching { mediaPlayer?.currentPosition }.getOrNull() ?: currentPosition; if (trimMode && current >= trimEndMillis) { runCatching { mediaPlayer?.pause() }; isPlaying = false; currentPosition = trimEndMillis; seekTo(millis = trimEndMillis, resume = false); return }; currentPosition = current.coerceIn(0, duration.coerceAtLeast(1)) }; delay(48L) } }
