package app.garravan.reverb

/**
 * Every slot is reported off and unfilled, so a failed read never shows a tile as usable; only the
 * last known durations are carried over, or 0 with no prior snapshot.
 */
internal fun failClosedRecordingTileSnapshot(previous: RecordingTileSnapshot?): RecordingTileSnapshot {
    return RecordingTileSnapshot(
        slot = null,
        oneShotEnabled = false,
        oneShotFull = false,
        loopingEnabled = false,
        oneShotSeconds = previous?.oneShotSeconds ?: 0f,
        loopingSeconds = previous?.loopingSeconds ?: 0f
    )
}

internal fun quickTileDurationMillis(durationSeconds: Float): Long {
    // NaN, infinite, zero and negative durations all map to 0.
    if (!durationSeconds.isFinite() || durationSeconds <= 0f) return 0L
    val milliseconds = durationSeconds.toDouble() * 1_000.0
    // Clamps instead of letting toLong saturate silently; e.g. 2.5 seconds gives 2500.
    return if (milliseconds > Long.MAX_VALUE.toDouble()) {
        Long.MAX_VALUE
    } else {
        milliseconds.toLong()
    }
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
