/*
 * Loads or clears the recording library when it is enabled or disabled. When disabled, the cached
 * list is kept but stripped of waveform trust, and all selection, dialog, share and refresh state
 * is reset. When enabled, known recordings are loaded once, then after one frame and a short pause
 * the full refresh runs, showing any spinner that was deferred.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.RecordingRepository
import app.garravan.reverb.librarySnapshotWithoutWaveformTrust

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun NativeLibraryController.refreshLibrary(enabled: Boolean) {
    val deferSpinner = deferredRefreshSpinner
    val firstReady = firstRefreshReady
    // Invalidating the refresh generation and clearing the pending request stop queued or
    // in-flight refreshes from applying after the library is disabled.
    if (!enabled) {
        recordings = librarySnapshotWithoutWaveformTrust(recordings)
        hasLoaded = false
        loadFailed = false
        firstReady[0] = false
        deferSpinner[0] = false
        refreshQueue.pending = null
        refreshGeneration.invalidate()
        retireShareRequest(true)
        contextMenuRecordingId = null
        selectedIds.clear()
        syncSelectionActive()
        renameRecording = null
        infoRecording = null
        setExpandedRecording(null, true)
        clearUndoNotice(null)
        return
    }
    if (!hasLoaded) {
        try {
            val loaded = librarySnapshotWithoutWaveformTrust(RecordingRepository.listKnown(context))
            // An empty load does not replace a list that already has entries; for example, 0
            // loaded against 3 shown keeps the 3.
            if (!loaded.isEmpty() || recordings.isEmpty()) recordings = loaded
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still ends, while any other
            // failure is swallowed.
            throw error
        } catch (ignored: Exception) {
            // A failed load keeps the current list.
        }
    }
    playbackRestoreReady = true
    invalidate()
    // Wait for one frame and a short delay before the full refresh.
    frames.withFrameNanos { }
    delay(250L)
    firstReady[0] = true
    // The deferred spinner flag is read and cleared together, so one request is passed to refresh
    // only once.
    val spinner = deferSpinner[0]
    deferSpinner[0] = false
    refresh(spinner)
}
