/*
 * The quick-settings tile of one capture buffer, and its helpers. Listening renders the cached tile
 * snapshot (read from preferences while the recorder is not running) as the slot's
 * RecordingTileUiState; a tap starts capture on the slot, switches to it, or stops it through
 * ReverbService, after unlock on a locked device. Subclasses choose the slot, label and icon.
 */
package app.garravan.reverb

import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

abstract class RecordingTileService : TileService() {
    abstract val bufferSlot: ReverbService.BufferSlot
    abstract val labelRes: Int
    abstract val iconRes: Int

    override fun onStartListening() {
        super.onStartListening()
        RecordingQuickTileStateCache.hydratePersistedAsync(this)
        val tile = qsTile ?: return
        val state = RecordingQuickTileStateCache.withCurrentSnapshot { snapshot, _ -> recordingTileUiState(snapshot, bufferSlot) }
        tile.label = getString(labelRes)
        tile.icon = Icon.createWithResource(this, iconRes)
        tile.state = when (state) {
            RecordingTileUiState.RECORDING -> Tile.STATE_ACTIVE
            RecordingTileUiState.ACTIVE, RecordingTileUiState.AVAILABLE -> Tile.STATE_INACTIVE
            RecordingTileUiState.FULL, RecordingTileUiState.DISABLED -> Tile.STATE_UNAVAILABLE
        }
        tile.updateTile()
    }

    override fun onClick() {
        super.onClick()
        val action = RecordingQuickTileStateCache.withCurrentSnapshot { snapshot, _ ->
            recordingTileClickAction(snapshot, bufferSlot)
        }
        if (action == RecordingTileClickAction.NONE) return
        // CAPTURE toggles: it starts or switches to the slot, and stops it while it records.
        val command = Intent(this, ReverbService::class.java)
            .setAction(if (action == RecordingTileClickAction.STOP) ReverbService.ACTION_STOP else ReverbService.ACTION_CAPTURE)
            .putExtra(ReverbService.EXTRA_BUFFER_SLOT, if (bufferSlot.storageCode) 1 else 0)
        if (isLocked) unlockAndRun { startForegroundService(command) } else startForegroundService(command)
    }
}

/**
 * What a tap on slot's tile does: a disabled or full slot does nothing, the recording slot stops,
 * and an available slot starts, or takes over while the other slot records.
 */
internal fun recordingTileClickAction(
    snapshot: RecordingTileSnapshot,
    slot: ReverbService.BufferSlot
): RecordingTileClickAction = when (recordingTileUiState(snapshot, slot)) {
    RecordingTileUiState.DISABLED, RecordingTileUiState.FULL -> RecordingTileClickAction.NONE
    RecordingTileUiState.RECORDING -> RecordingTileClickAction.STOP
    RecordingTileUiState.ACTIVE, RecordingTileUiState.AVAILABLE ->
        if (snapshot.listening) RecordingTileClickAction.SWITCH else RecordingTileClickAction.START
}

internal fun recordingTileSnapshotAfterClear(
    snapshot: RecordingTileSnapshot,
    slot: ReverbService.BufferSlot
): RecordingTileSnapshot = if (slot == ReverbService.BufferSlot.ONE_SHOT) {
    // Clearing the one-shot slot also drops its full flag, so the tile becomes available again.
    snapshot.copy(oneShotFull = false, oneShotSeconds = 0f)
} else {
    snapshot.copy(loopingSeconds = 0f)
}

internal fun recordingTileUiState(
    snapshot: RecordingTileSnapshot,
    slot: ReverbService.BufferSlot
): RecordingTileUiState {
    val selectedSlotEnabled = when (slot) {
        ReverbService.BufferSlot.ONE_SHOT -> snapshot.oneShotEnabled
        ReverbService.BufferSlot.LOOPING -> snapshot.loopingEnabled
    }
    // Order sets precedence: disabled beats full, full beats recording, and recording needs the
    // slot to be active as well.
    return when {
        !selectedSlotEnabled -> RecordingTileUiState.DISABLED
        slot == ReverbService.BufferSlot.ONE_SHOT && snapshot.oneShotFull -> {
            RecordingTileUiState.FULL
        }
        snapshot.listening && snapshot.activeBuffer == slot -> RecordingTileUiState.RECORDING
        snapshot.activeBuffer == slot -> RecordingTileUiState.ACTIVE
        else -> RecordingTileUiState.AVAILABLE
    }
}
