/*
 * Closes the menu and collapses the row, then adds the recording to selectedIds keyed by its id.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.RecordingEntity

class ReverbLibraryScreenContentExternalSyntheticLambda6(
    @JvmField val content: ReverbLibraryScreenContent,
    @JvmField val entity: RecordingEntity,
) : Function0<Unit> {

    override fun invoke() {
        val nativeLibraryController: NativeLibraryController = content.owner
        val recordingEntity: RecordingEntity = entity
        nativeLibraryController.contextMenuRecordingId = null
        nativeLibraryController.setExpandedRecording(null)
        nativeLibraryController.selectedIds.put(recordingEntity.id, recordingEntity)
        // Called after the put so the selection-active state matches the map. Re-adding an id
        // already present just overwrites its entry.
        nativeLibraryController.syncSelectionActive()
    }
}
