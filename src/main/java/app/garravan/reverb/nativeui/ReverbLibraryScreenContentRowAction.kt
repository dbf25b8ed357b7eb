/*
 * Handles a row callback by recording id, chosen by classId: 0 tap, 1 long click, anything else
 * toggle selection. An id that content.currentRecording cannot resolve does nothing.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController

class ReverbLibraryScreenContentRowAction(
    private val content: ReverbLibraryScreenContent,
    private val classId: Byte,
) : (String) -> Unit {
    override fun invoke(recordingId: String) {
        when (classId) {
            0.toByte() -> {
                val closed = content.currentRecording(recordingId) ?: return
                val id = closed.id
                val host = content.owner
                // A tap is ignored during a trim save or rename, and with info open it only closes
                // info. Otherwise it toggles selection in selection mode, or toggles expansion: if
                // the owner is "a", tapping "a" collapses and tapping "b" expands "b".
                if (host.expandedTrimSaveInFlight() || host.renameRecording != null) return
                if (host.infoRecording != null) host.infoRecording = null
                else if (NativeLibraryController.pendingSaveOwns(closed)) return
                else {
                    host.contextMenuRecordingId = null
                    if (host.selectedIds.isNotEmpty()) host.toggleSelection(closed)
                    else {
                        val expandedRecordingOwner = host.expandedRecordingOwner
                        host.setExpandedRecording(
                            id.takeIf { expandedRecordingOwner?.recordingId != it },
                            true,
                        )
                    }
                }
            }
            1.toByte() -> {
                // Any stored pointer menu origin is cleared before the long click, which runs
                // without guards.
                content.pointerMenuOrigin = null
                content.currentRecording(recordingId)?.let(content.owner::longClick)
            }
            else -> {
                val closed = content.currentRecording(recordingId) ?: return
                val host = content.owner
                // Refused while renaming, showing info, trim-saving or pending-save-owned;
                // otherwise it closes the menu and expansion before toggling.
                if (host.expandedTrimSaveInFlight() || host.renameRecording != null ||
                    host.infoRecording != null || NativeLibraryController.pendingSaveOwns(closed)
                ) return
                host.contextMenuRecordingId = null
                host.setExpandedRecording(null, true)
                host.toggleSelection(closed)
            }
        }
    }
}
