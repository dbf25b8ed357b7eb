/*
 * Reacts to the library's active flag. Going inactive wipes load state, the queued refresh,
 * selection, dialogs and the undo notice. Going active restores saved rows once if not yet loaded,
 * then waits a frame and 250 ms before the first refresh.
 */
package app.garravan.reverb

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun NativeLibraryController.launchActiveEffect(active: Boolean) {
  val deferredRefreshSpinner = this.deferredRefreshSpinner
  val firstRefreshReady = this.firstRefreshReady
  if (!active) {
    recordings = librarySnapshotWithoutWaveformTrust(recordings)
    hasLoaded = false
    loadFailed = false
    firstRefreshReady[0] = false
    deferredRefreshSpinner[0] = false
    refreshQueue.pending = null
    refreshGeneration.invalidate()
    retireShareRequest()
    contextMenuRecordingId = null
    selectedIds.clear()
    syncSelectionActive()
    showRenameDialog = false
    renameRecording = null
    showInfoDialog = false
    infoRecording = null
    expandedRecording = null
    clearUndoNotice(null)
    return
  }

  if (!hasLoaded) {
    try {
      val savedRecordings = RecordingRepository.listKnown(context)
      val restoredRecordings = librarySnapshotWithoutWaveformTrust(savedRecordings)
      // An empty scan replaces rows only if none are shown, so 0 saved rows against 3 shown keeps
      // the 3.
      if (restoredRecordings.isNotEmpty() || recordings.isEmpty()) {
        recordings = restoredRecordings
      }
    } catch (e: CancellationException) {
      // Cancellation is rethrown because the generic catch below would otherwise swallow it.
      throw e
    } catch (e: Exception) {
      // A failed scan keeps the current rows.
    }
  }
  frames.withFrameNanos { }
  delay(250L)
  firstRefreshReady[0] = true
  val firstScanShowsSpinner = deferredRefreshSpinner[0]
  deferredRefreshSpinner[0] = false
  refresh(showSpinner = firstScanShowsSpinner)
}
