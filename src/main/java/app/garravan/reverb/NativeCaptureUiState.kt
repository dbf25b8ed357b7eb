/*
 * Holds one immutable snapshot of the capture screen: the home body, the selected and
 * pending-clear buffers, clear and save status, the export clamp warning, a timeline range
 * snapshot with its buffer, and error text.
 */
package app.garravan.reverb

import garravan.ui.reverb.home.ReverbHomeBodyState

data class NativeCaptureUiState(
    val body: ReverbHomeBodyState,
    val selectedBuffer: ReverbService.BufferSlot,
    val pendingClearBuffer: ReverbService.BufferSlot?,
    val clearStatus: BufferClearStatus?,
    val showExportClamp: Boolean,
    val clampWarningSeconds: Float,
    val rangeSnapshot: ReverbService.TimelineSnapshot?,
    val rangeSnapshotBuffer: ReverbService.BufferSlot?,
    val saveStatus: CaptureSaveStatus?,
    val errorMessage: String?,
    val rangeSavePending: Boolean,
)
