package app.garravan.reverb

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
