/*
 * Toggles the preview: when fine seek is enabled and a duration action is available, starts it
 * unless playing or starting, otherwise pauses it.
 */
package app.garravan.reverb.nativeui

internal class ReverbRangeExportContentPreviewToggle(
    private val content: ReverbRangeExportContent,
) : () -> Unit {
    override fun invoke() {
        val fineEnabled = content.currentFineEnabled
        val state = content.state
        if (fineEnabled && state.durationActionAvailable) {
            if (!state.isPlaying && !state.previewStarting) {
                state.startPreview()
            } else {
                state.pausePreview()
            }
        }
    }
}
