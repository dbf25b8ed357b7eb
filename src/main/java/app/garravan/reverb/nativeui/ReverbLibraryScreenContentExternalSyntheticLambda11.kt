/*
 * Resolves a recording id string and, if it is found, closes the context menu and collapses the
 * expanded row. It then adds or removes the recording from the selection, whether or not selection
 * was already active.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.RecordingEntity

class ReverbLibraryScreenContentExternalSyntheticLambda11(
    @JvmField val content: ReverbLibraryScreenContent,
) : Function1<Any?, Unit> {

    override fun invoke(obj: Any?) {
        val recordingEntityCurrentRecording: RecordingEntity? = content.currentRecording(obj as String)
        if (recordingEntityCurrentRecording != null) {
            val nativeLibraryController: NativeLibraryController = content.owner
            nativeLibraryController.contextMenuRecordingId = null
            nativeLibraryController.setExpandedRecording(null)
            nativeLibraryController.toggleSelection(recordingEntityCurrentRecording)
        }
    }
}
