/*
 * Callable that pauses the editor state's preview each time it is invoked.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.RangeExportEditorState

internal class ReverbRangeExportContentPausePreview(
    private val state: RangeExportEditorState,
) : () -> Unit {
    override fun invoke() {
        state.pausePreview()
    }
}
