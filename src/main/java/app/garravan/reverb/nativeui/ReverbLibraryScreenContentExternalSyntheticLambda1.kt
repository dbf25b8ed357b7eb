/*
 * Closes any open context menu, collapses the expanded row, records the entity as the rename
 * target, then raises the rename dialog flag.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.RecordingEntity

class ReverbLibraryScreenContentExternalSyntheticLambda1(
    @JvmField val content: ReverbLibraryScreenContent,
    @JvmField val entity: RecordingEntity,
) : Function0<Unit> {

    override fun invoke() {
        val owner: NativeLibraryController = content.owner
        owner.contextMenuRecordingId = null
        owner.setExpandedRecording(null)
        owner.renameRecording = entity
        owner.showRenameDialog = true
    }
}
