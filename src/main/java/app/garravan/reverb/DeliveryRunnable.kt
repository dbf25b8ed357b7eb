/*
 * Builds one NativeLibraryPresentation from the controller's current state and publishes it. The
 * visible list and its date-grouped items are rebuilt only when marked dirty or not yet built.
 * Each of three callbacks runs in the controller's scope only when its watched value changes,
 * after the previous job for that callback is cancelled.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.LibraryNativeListState
import java.util.Date
import kotlinx.coroutines.launch

private class DeliveryRunnable(
    private val controller: NativeLibraryController,
) : Runnable {
    override fun run() {
        // Reset before the closed check, so the flag is cleared even when the run exits early.
        controller.deliveryPosted = false
        if (controller.closed) return
        val scope = controller.scope
        val selectedIds = controller.selectedIds
        // The cached list is reused unless it is marked dirty or was never built; in the reuse
        // branch it is non-null, which the trailing !! relies on.
        val visible =
            if (controller.visibleDirty || controller.lastVisible == null) {
                controller.visibleDirty = false
                // Recordings with a pending deletion are hidden, so recordings A, B and C with B
                // pending give [A, C].
                controller.recordings.filterNot { recording ->
                    controller.pendingDeletions.containsKey(recording.id)
                }
            } else {
                controller.lastVisible
            }!!
        // This is structural list equality, so a rebuilt list with the same contents as before
        // triggers neither new items nor a callback.
        if (visible != controller.lastVisible) {
            controller.lastVisible = visible
            val context = controller.context
            val items = if (visible.isEmpty()) {
                emptyList()
            } else {
                val dateFormat = android.text.format.DateFormat.getLongDateFormat(context)
                mutableListOf<LibraryListItem>().apply {
                    var previousDate = ""
                    visible.forEach { recording ->
                        val date = dateFormat.format(Date(recording.startedAtMillis))
                        // A header is added at each change of formatted day between neighbours, so
                        // recordings on two days in order give Header, Recording, Recording,
                        // Header, Recording; an unsorted list can repeat a day's header.
                        if (date != previousDate) {
                            add(LibraryListItem.Header(date))
                            previousDate = date
                        }
                        add(LibraryListItem.Recording(recording))
                    }
                }
            }
            controller.lastListItems = items
            // Cancelling the older job leaves only the callback for the newest list running.
            controller.visibleEffect?.cancel()
            val action = controller.input.callbacks.onVisibleRecordingsChanged
            controller.visibleEffect =
                scope.launch { action(visible) }
        }

        val selectionActive = selectedIds.isNotEmpty()
        if (controller.lastSelectionActive != selectionActive) {
            controller.lastSelectionActive = selectionActive
            controller.selectionEffect?.cancel()
            val action = controller.input.callbacks.onSelectionActiveChange
            controller.selectionEffect =
                scope.launch { action(selectionActive) }
        }

        val expandedId = controller.expandedRecordingOwner?.recordingId
        // The started flag forces one callback on the first run, even when the id equals the
        // initial lastExpandedId.
        if (!controller.expandedEffectStarted ||
            expandedId != controller.lastExpandedId
        ) {
            controller.expandedEffectStarted = true
            controller.lastExpandedId = expandedId
            controller.expandedEffect?.cancel()
            val action = controller.input.callbacks.onExpandedRecordingActiveChange
            controller.expandedEffect =
                scope.launch { action(expandedId != null) }
        }

        // The sets are copied with toSet, so the published state does not share the controller's
        // live collections. Deletion counts as idle in both the IDLE and UNDO phases. The context
        // recording is looked up in visible, so it is null while that recording is hidden.
        controller.publish(
            NativeLibraryPresentation(
                state = LibraryNativeListState(
                    items = controller.lastListItems,
                    selectedIds = selectedIds.keys.toSet(),
                    selectionActive = selectionActive,
                    importingRecordingIds = controller.activeMutationRecordingIds,
                    localOperationBusyIds = controller.localOperationBusyIds.toSet(),
                    expandedOwner = controller.expandedRecordingOwner,
                    requestTrimRecordingId = controller.trimRequestRecordingId,
                    active = controller.input.active,
                ),
                recordings = visible,
                hasLoaded = controller.hasLoaded,
                loadFailed = controller.loadFailed,
                isRefreshing = controller.isRefreshing,
                selectedCount = selectedIds.size,
                hasLocalOperationBusy =
                    selectedIds.keys.any { id ->
                        id in controller.localOperationBusyIds
                    },
                isDeletionIdle =
                    controller.deletionState.phase == LibraryDeletionState.Phase.IDLE ||
                        controller.deletionState.phase == LibraryDeletionState.Phase.UNDO,
                undoNotice = controller.undoNotice,
                contextRecording = controller.contextMenuRecordingId?.let { id ->
                    visible.firstOrNull { recording -> recording.id == id }
                },
                renameRecording = controller.renameRecording.takeIf {
                    // The rename and info recordings are published only while their dialog flag is
                    // set; otherwise they are null.
                    controller.showRenameDialog
                },
                infoRecording = controller.infoRecording.takeIf {
                    controller.showInfoDialog
                },
            ),
        )
    }
}
