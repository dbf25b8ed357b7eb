/*
 * Turns a horizontal fine-seek drag into new playhead or trim positions for a revision. The drag's
 * x, scaled by 1000, is projected from the target's current value through the shared fine-seek
 * position state, then rounded and clamped to the target's limits. The resulting millisecond delta
 * moves the playhead directly, or moves a trim edge through adjustInlineTrimTarget. The precise
 * and applied values, target and limits are stored back into the bookkeeping for later drags.
 */
package app.garravan.reverb

import app.garravan.reverb.NativeRecordingInlinePlayerController.Revision
import app.garravan.reverb.FineSeekPositionKt.inlineFineSeekLimits
import kotlin.math.roundToInt
import garravan.ui.reverb.InlineFineSeekTarget

internal class FineSeekDragHandler(
    private val revision: Revision,
) : (Float, Float) -> Any? {
    override operator fun invoke(x: Float, y: Float) {
        // Non-finite drags and recordings without a positive duration change nothing.
        if (x.isFinite() && revision.duration > 0) {
            // Outside trim mode only the playhead moves, whatever target was last chosen.
            val target = if (revision.trimMode) {
                revision.fineSeekTarget
            } else {
                InlineFineSeekTarget.PLAYHEAD
            }
            val bookkeeping = revision.playbackBookkeeping
            val fineSeekPosition = bookkeeping.fineSeekPosition
            val startValues = revision.currentInlineFineSeekValues()
            val playhead = startValues.cursorMillis
            val trimStart = startValues.startMillis
            val trimEnd = startValues.endMillis
            val duration = revision.duration
            val limits = inlineFineSeekLimits(duration, target)
            val origin = when (target) {
                InlineFineSeekTarget.PLAYHEAD -> playhead
                InlineFineSeekTarget.TRIM_START -> trimStart
                InlineFineSeekTarget.TRIM_END -> trimEnd
            }

            val preciseRequested = fineSeekPosition.project(
                target,
                origin.toDouble(),
                x * 1000.0,
                limits.first.toDouble(),
                limits.last.toDouble(),
            )
            // Example: a precise value of 1234.6 rounds to 1235, and with limits 0..1000 it clamps
            // to 1000.
            val appliedRequested = preciseRequested.roundToInt()
                .toDouble()
                .coerceIn(limits.first.toDouble(), limits.last.toDouble())
            fineSeekPosition.target = target
            fineSeekPosition.precise = preciseRequested
            fineSeekPosition.applied = appliedRequested
            fineSeekPosition.lower = limits.first.toDouble()
            fineSeekPosition.upper = limits.last.toDouble()
            // The delta comes from the rounded, clamped value, so the stored applied value and the
            // actual move agree.
            val deltaMillis = appliedRequested.toInt() - origin

            val durationLimit = duration.coerceAtLeast(1)
            var nextPlayhead = playhead.coerceIn(0, durationLimit)
            val nextStart: Int
            val nextEnd: Int
            if (target == InlineFineSeekTarget.PLAYHEAD) {
                // Widening to Long keeps the addition from overflowing before the clamp; for
                // example, playhead 900, delta 300 and duration 1000 give 1000.
                nextPlayhead = (nextPlayhead.toLong() + deltaMillis).coerceIn(0L, durationLimit.toLong()).toInt()
                nextStart = trimStart.coerceIn(0, durationLimit)
                // The end is clamped to at least the start, so the trim range cannot invert.
                nextEnd = trimEnd.coerceIn(nextStart, durationLimit)
            } else {
                val trimOrigin = when (target) {
                    InlineFineSeekTarget.PLAYHEAD -> nextPlayhead
                    InlineFineSeekTarget.TRIM_START -> trimStart
                    InlineFineSeekTarget.TRIM_END -> trimEnd
                }
                // The requested edge value is clamped to the Int range before it is passed on. The
                // returned cursor, start and end replace the local values.
                val adjusted = adjustInlineTrimTarget(
                    startValues,
                    durationLimit,
                    target,
                    (trimOrigin.toLong() + deltaMillis)
                        .coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())
                        .toInt(),
                )
                nextPlayhead = adjusted.cursorMillis
                nextStart = adjusted.startMillis
                nextEnd = adjusted.endMillis
            }

            revision.currentPosition = nextPlayhead
            revision.trimStartMillis = nextStart
            revision.trimEndMillis = nextEnd
            if (revision.trimMode && target != InlineFineSeekTarget.PLAYHEAD) {
                // For a trim edge in trim mode, the position is set from fineSeekTargetMillis for
                // the new values, and any earlier trim error is cleared.
                revision.currentPosition = revision.fineSeekTargetMillis(
                    InlineFineSeekValues(nextPlayhead, nextStart, nextEnd),
                )
                revision.trimError = null
            }
        }
    }
}
