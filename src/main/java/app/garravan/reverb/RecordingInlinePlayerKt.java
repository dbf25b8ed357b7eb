/*
 * Moves one trim boundary of an inline player to a requested time, keeping the other boundary at
 * least a minimum span away and every value within the clip. Targeting the playhead throws.
 */
package app.garravan.reverb;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ranges.RangesKt;
import garravan.ui.reverb.InlineFineSeekTarget;

public abstract class RecordingInlinePlayerKt {
    public static final InlineFineSeekValues adjustInlineTrimTarget(InlineFineSeekValues values, int durationMillis, InlineFineSeekTarget target, int requestedMillis) {
        int newStart;
        if (target == InlineFineSeekTarget.PLAYHEAD) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // A zero or negative duration is treated as 1 ms, so the ranges below are never empty.
        int duration = RangesKt.coerceAtLeast(durationMillis, 1);
        // The minimum span is 50 ms, but never more than the clip itself.
        int minSpan = RangesKt.coerceAtMost(50, duration);
        int start = RangesKt.coerceIn(values.startMillis, 0, duration);
        int end = RangesKt.coerceIn(values.endMillis, start, duration);
        // A span that is too short is widened to the right first, then left: with duration 1000,
        // start 990 and end 995, end becomes 1000 and start becomes 950.
        if (end - start < minSpan) {
            // widen in long arithmetic so a start near Integer.MAX_VALUE cannot overflow
            end = (int) RangesKt.coerceAtMost((long) start + minSpan, (long) duration);
            start = RangesKt.coerceAtLeast(end - minSpan, 0);
        }
        int ordinal = target.ordinal();
        // Ordinal 1 moves the start; for example, with duration 1000, end 600 and a request of
        // 580, start becomes 580 and end is pushed to 630.
        if (ordinal == 1) {
            int maxStart = RangesKt.coerceAtLeast(duration - minSpan, 0);
            newStart = RangesKt.coerceIn(requestedMillis, 0, maxStart);
            if (newStart > end - minSpan) {
                end = RangesKt.coerceAtMost(newStart + minSpan, duration);
            }
        } else if (ordinal == 2) {
            // Ordinal 2 moves the end, never below one span; if that crowds the start, the start
            // is pushed left and stops at 0.
            end = RangesKt.coerceIn(requestedMillis, RangesKt.coerceAtMost(minSpan, duration), duration);
            if (end < start + minSpan) {
                newStart = RangesKt.coerceAtLeast(end - minSpan, 0);
            } else {
                newStart = start;
            }
        } else {
            if (ordinal != 0) {
                throw new NoWhenBranchMatchedException();
            }
            throw new IllegalStateException("Playhead is not a trim boundary");
        }
        // The cursor is only clamped into the clip and is not otherwise moved.
        return new InlineFineSeekValues(RangesKt.coerceIn(values.cursorMillis, 0, duration), newStart, end);
    }
}
