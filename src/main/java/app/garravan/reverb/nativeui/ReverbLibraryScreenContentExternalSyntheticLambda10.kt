/*
 * Handles an action on a row identified by a recording id string. The id is resolved through
 * currentRecording, and an id that resolves to null is ignored.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.RecordingEntity

class ReverbLibraryScreenContentExternalSyntheticLambda10(
    @JvmField val content: ReverbLibraryScreenContent,
) : Function1<Any?, Unit> {

    override fun invoke(obj: Any?) {
        val recordingEntityCurrentRecording: RecordingEntity? = content.currentRecording(obj as String)
        if (recordingEntityCurrentRecording != null) {
            val nativeLibraryController: NativeLibraryController = content.owner
            // While any recording is selected, the action toggles this recording's selection.
            // Otherwise it opens the context menu for this recording's id.
            if (!nativeLibraryController.selectedIds.isEmpty()) {
                nativeLibraryController.toggleSelection(recordingEntityCurrentRecording)
            } else {
                nativeLibraryController.contextMenuRecordingId = recordingEntityCurrentRecording.id
            }
        }
    }
}
