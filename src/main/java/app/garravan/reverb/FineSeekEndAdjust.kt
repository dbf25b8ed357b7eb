/*
 * Ends a fine-seek adjustment if scrubbing or a shuttle is active: it stops the shuttle, clears
 * the shuttle flag and finishes the inline seek.
 */
package app.garravan.reverb

class FineSeekEndAdjust(
    private val receiver: NativeRecordingInlinePlayerController.Revision,
) : () -> Unit {
    override fun invoke() {
        val state = receiver.playbackBookkeeping
        if (!receiver.isScrubbing && !state.fineSeekShuttleActive) return
        receiver.fineSeekPreviewController.stopShuttle()
        state.fineSeekShuttleActive = false
        receiver.finishInlineSeek()
    }
}
