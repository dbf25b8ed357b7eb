/*
 * Runs one menu action on a recording, chosen by classId: 0 rename, 1 info, 2 share, 3 trim, 4
 * delete, anything else select. Most branches refuse while a trim save is in flight or a pending
 * save owns the recording. They return before touching state, so a refused action leaves the menu
 * open. Accepted actions close the context menu and collapse or retarget the expansion.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.R
import app.garravan.reverb.RecordingEntity
import app.garravan.reverb.recordingMutations

class ReverbLibraryScreenContentRecordingAction(
    private val content: ReverbLibraryScreenContent,
    private val entity: RecordingEntity,
    private val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0.toByte() -> {
                val host = content.owner
                if (host.expandedTrimSaveInFlight() || NativeLibraryController.pendingSaveOwns(entity)) return
                // The share request, menu and info are cleared before rename is set, and the
                // expansion collapses last.
                host.retireShareRequest(false)
                host.contextMenuRecordingId = null
                host.infoRecording = null
                host.renameRecording = entity
                host.setExpandedRecording(null, true)
            }
            1.toByte() -> {
                val host = content.owner
                // Info is also refused while renaming, while a mutation is active for the id, or
                // while the recording is locally busy.
                if (host.expandedTrimSaveInFlight() || host.renameRecording != null ||
                    NativeLibraryController.pendingSaveOwns(entity) ||
                    recordingMutations.isActive(entity.id) || host.isLocallyBusy(entity.id)
                ) return
                host.contextMenuRecordingId = null
                host.infoRecording = entity
                host.setExpandedRecording(null, true)
            }
            2.toByte() -> {
                val host = content.owner
                host.contextMenuRecordingId = null
                // Share has no guards and only closes the menu first.
                host.shareRecordings(listOf(entity))
            }
            3.toByte() -> {
                val recordingId = entity.id
                val host = content.owner
                if (host.expandedTrimSaveInFlight() || NativeLibraryController.pendingSaveOwns(entity)) return
                host.contextMenuRecordingId = null
                // A blank file identity shows a notice and expands nothing; otherwise the same id
                // is both expanded and marked for trim.
                if (entity.fileIdentity.isBlank()) {
                    NativeLibraryController.showPassiveNotice(host.context.resources.getString(R.string.recording_unavailable))
                } else {
                    host.setExpandedRecording(recordingId, true)
                    host.trimRequestRecordingId = recordingId
                }
            }
            // Delete runs without guards and without closing the menu.
            4.toByte() -> content.owner.deleteRecordings(listOf(entity))
            else -> {
                val host = content.owner
                if (host.expandedTrimSaveInFlight() || NativeLibraryController.pendingSaveOwns(entity)) return
                host.contextMenuRecordingId = null
                host.setExpandedRecording(null, true)
                // Stores the recording in selectedIds under its id, then syncs whether selection
                // mode is active.
                host.selectedIds.put(entity.id, entity)
                host.syncSelectionActive()
            }
        }
    }
}
