/*
 * Invoking this action only pauses the revision's inline playback.
 */
package app.garravan.reverb

class EditTrimBoundaryAction(
    private val receiver: NativeRecordingInlinePlayerController.Revision,
) : () -> Unit {
    override fun invoke() = receiver.pauseInlinePlayback()
}
