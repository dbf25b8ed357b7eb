/*
 * Ends an undo window by clearing its notice, dropping the deletion job handle, redrawing, then
 * finalizing pending deletions.
 */
package app.garravan.reverb

private class UndoDeadlineTask(private val controller: NativeLibraryController, private val undoWindow: Long) {
    suspend operator fun invoke() {
        controller.clearUndoNotice(undoWindow)
        controller.deletionJob[0] = null
        controller.invalidate()
        controller.finalizeDeletions()
    }
}
