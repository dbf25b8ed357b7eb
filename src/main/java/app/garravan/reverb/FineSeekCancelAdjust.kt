/*
 * Cancelling a fine-seek adjustment only pauses the inline playback.
 */
package app.garravan.reverb

class FineSeekCancelAdjust(
    private val receiver: NativeRecordingInlinePlayerController.Revision,
) : () -> Unit {
    override fun invoke() = receiver.pauseInlinePlayback()
}
