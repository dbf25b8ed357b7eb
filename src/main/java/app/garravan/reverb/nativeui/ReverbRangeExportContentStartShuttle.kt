package app.garravan.reverb.nativeui

import app.garravan.reverb.RangeExportEditorState

/**
 * Begins shuttle playback from the last target's value, clamped to the snapshot's lease duration.
 */
internal class ReverbRangeExportContentStartShuttle(
    private val state: RangeExportEditorState,
) : (Float) -> Unit {
    override fun invoke(
        rate: Float,
    ) {
        if (state.playbackAllowed) {
            state.fineSeekPosition.reset()
            state.invalidateSelectionDurationCommit()
            state.beginScrubPlaybackHandoff()
            state.fineAdjustShuttleActive = true
            // With no snapshot the shuttle flag and reset still take effect, but no shuttle
            // starts.
            val snapshot = state.snapshot ?: return
            state.previewController.startShuttleInternal(
                state.targetValue(state.lastTarget).coerceIn(0.0, snapshot.lease.durationSeconds),
                rate,
                snapshot::armedResumePlaying,
                null,
                null,
                {},
            )
        }
    }
}
