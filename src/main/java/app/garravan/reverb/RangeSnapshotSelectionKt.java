/*
 * Clamps a snapshot's start and end seconds into a recording's duration, but only after checking
 * that the duration is finite and positive and that both bounds are finite; otherwise both getters
 * return 0.0. The two getters clamp start the same way, and the end getter never returns less than
 * that clamped start.
 */
package app.garravan.reverb;

import kotlin.ranges.RangesKt;

public abstract class RangeSnapshotSelectionKt {
    public static final double rangeSnapshotEndSeconds(double durationSeconds,
                                                       float snapshotStartSeconds,
                                                       float snapshotEndSeconds) {
        boolean finiteInputs = validSnapshotSelection(durationSeconds, snapshotStartSeconds, snapshotEndSeconds);
        if (!finiteInputs) return 0.0;

        float durationFloat = (float) durationSeconds;
        // A float bound that equals the duration after rounding to float maps to the exact double
        // duration, so a rounded-down float still reaches the true end.
        double start = snapshotStartSeconds == durationFloat ? durationSeconds
                : RangesKt.coerceIn((double) snapshotStartSeconds, 0.0, durationSeconds);
        double end = snapshotEndSeconds == durationFloat ? durationSeconds
                : RangesKt.coerceIn((double) snapshotEndSeconds, 0.0, durationSeconds);
        // Taking the larger value keeps end at or after start, even when the caller passes an end
        // before its start.
        return Math.max(start, end);
    }

    public static final double rangeSnapshotStartSeconds(double durationSeconds,
                                                         float snapshotStartSeconds,
                                                         float snapshotEndSeconds) {
        boolean finiteInputs = validSnapshotSelection(durationSeconds, snapshotStartSeconds, snapshotEndSeconds);
        if (!finiteInputs) return 0.0;

        float durationFloat = (float) durationSeconds;
        double start = snapshotStartSeconds == durationFloat ? durationSeconds
                : RangesKt.coerceIn((double) snapshotStartSeconds, 0.0, durationSeconds);
        return start;
    }

    public static final boolean validSnapshotSelection(double durationSeconds,
                                                       float snapshotStartSeconds,
                                                       float snapshotEndSeconds) {

        // Written this way, the test is false for NaN as well as for both infinities.
        if (!(Math.abs(durationSeconds) <= Double.MAX_VALUE)) {
            return false;
        }

        // A zero or negative duration is rejected, so every clamp below has a non-empty range.
        var validDuration = durationSeconds > 0.0;

        return validDuration
                && Math.abs(snapshotStartSeconds) <= Float.MAX_VALUE
                && Math.abs(snapshotEndSeconds) <= Float.MAX_VALUE;
    }
}
