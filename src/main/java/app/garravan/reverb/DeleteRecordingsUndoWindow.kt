/*
 * Waits out the undo window through runLibraryUndoDeadline, with deleteRecordingsUndo as its
 * action; the finally block redraws the controller even on cancellation or failure.
 */
package app.garravan.reverb

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deleteRecordingsUndoWindow(
    controller: NativeLibraryController,
    undoWindow: Long,
) {
    try {
        runLibraryUndoDeadline(
            controller.deletionState,
            undoWindow,
            controller.accessibilityManager,
        ) { deleteRecordingsUndo(controller, undoWindow) }
    } finally {
        controller.invalidate()
    }
}
