/*
 * Applies a finished rename by swapping the new entity into the controller's recordings and
 * reporting the visible list. It then ends the rename, clears the selection and refreshes, in that
 * order.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.RecordingEntity

internal class ReverbLibraryScreenContentRenameCompletedRef(
    private val receiver: NativeLibraryController
) : Function1<RecordingEntity, Unit> {
    override fun invoke(entity: RecordingEntity) {
        // Matches on the id of the recording under rename, or on the entity's own id when none is
        // set; for example, with renameRecording null and entity id 7, only item 7 is replaced.
        val updated = receiver.recordings.map { current ->
            if (current.id == (receiver.renameRecording?.id ?: entity.id)) entity else current
        }
        receiver.recordings = updated
        // The reported list leaves out any recording whose id is pending deletion, though the
        // stored list keeps it.
        receiver.input.callbacks.onVisibleRecordingsChanged.invoke(updated.filterNot { it.id in receiver.pendingDeletions })
        receiver.renameRecording = null
        receiver.clearSelection()
        // Refresh runs last, after the rename and selection are cleared.
        receiver.refresh(false)
    }
}
