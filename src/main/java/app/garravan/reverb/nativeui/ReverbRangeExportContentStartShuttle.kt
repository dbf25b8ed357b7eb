/*
 * Starts shuttle playback from the last edited endpoint when playback is allowed. It resets the
 * fine seek position, invalidates the duration commit, hands off from scrub playback and marks the
 * shuttle active before requiring a snapshot, so without one it returns after those steps. The
 * start position is clamped into the lease's full duration.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.RangeExportEditorState

internal class ReverbRangeExportContentStartShuttle(
    private val state: RangeExportEditorState,
) : (Float) -> Unit {
    override fun invoke(
        rate: Float,
    ) {
        if (state.playbackAllowed) {
            state.fineSeekPosition.reset()
            state.invalidateSelectionDurationCommit()
            state.beginScrubPlaybackHandoff(false)
            state.fineAdjustShuttleActive = true
            val snapshot = state.snapshot ?: return
            // The shuttle is bounded to the whole lease; it needs no callbacks and no scrub
            // authority of its own.
            state.previewController.startShuttleInternal(
                state.targetValue(state.lastTarget).toDouble().coerceIn(0.0, snapshot.lease.durationSeconds),
                rate,
                0.0,
                snapshot.lease.durationSeconds,
                {},
                {},
                {},
                {},
                null,
            )
        }
    }
}
