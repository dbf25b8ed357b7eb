/*
 * Groups a recording with its trim, screen and waveform-read flags, its playback owner check and
 * its callbacks as inputs for an inline player row.
 */
package app.garravan.reverb

data class NativeInlinePlayerInput(
    val recording: RecordingEntity,
    val trimRequested: Boolean,
    val screenActive: Boolean,
    val playbackOwner: InlinePlaybackRowOwner?,
    val isCurrentPlaybackOwner: (InlinePlaybackRowOwner) -> Boolean,
    val callbacks: NativeInlinePlayerCallbacks,
    val waveformReadAllowed: Boolean,
)
