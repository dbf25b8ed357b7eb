/*
 * Ends the undo window: clears its notice and job slot, redraws, then finalizes pending deletions.
 */
package app.garravan.reverb

internal suspend fun deleteRecordingsUndo(
    controller: NativeLibraryController,
    undoWindow: Long,
) {
    controller.run {
        clearUndoNotice(undoWindow)
        deletionJob[0] = null
        invalidate()
        finalizeDeletions()
    }
}
