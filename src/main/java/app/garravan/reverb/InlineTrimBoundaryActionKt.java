package app.garravan.reverb;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.ranges.IntRange;
import garravan.ui.reverb.InlineFineSeekTarget;

/** Limits for moving the trim start and end boundaries. */
public final class InlineTrimBoundaryActionKt {
    /**
     * Minimum span kept between the trim boundaries, capped at the duration itself.
     */
    static final int MAX_TRIM_DURATION_MILLIS = 50;

    private InlineTrimBoundaryActionKt() {}

    /** Null for a non-positive duration or for the playhead target. */
    @Nullable
    public static IntRange inlineTrimBoundaryLimits(
            final int durationMs,
            @NonNull final InlineFineSeekTarget target
    ) {
        if (durationMs <= 0) return null;
        // For a 30 ms duration the limit becomes 30, so start is fixed at 0 and end at 30.
        final var durationLimit = Math.min(MAX_TRIM_DURATION_MILLIS, durationMs);
        return switch (target) {
            // For a 1000 ms duration the start may move within [0, 950] and the end within [50,
            // 1000].
            case TRIM_START -> new kotlin.ranges.IntRange(
                    0,
                    durationMs - durationLimit
            );
            case TRIM_END -> new kotlin.ranges.IntRange(
                    durationLimit,
                    durationMs
            );
            case PLAYHEAD -> null;
        };
    }

    /**
     * Converts a position in seconds to milliseconds, snapping to the limit at or beyond either end.
     * Null when the value is not finite or the target has no limits.
     */
    @Nullable
    public static Double inlineTrimBoundaryProgressMillis(
            final float nextSeconds,
            final int durationMs,
            @NonNull final InlineFineSeekTarget target
    ) {
        if (!java.lang.Float.isFinite(nextSeconds)) return null;
        final var limits = inlineTrimBoundaryLimits(durationMs, target);
        if (limits == null) return null;
        // The comparison is done in seconds, so values at or beyond either end snap to the exact
        // integer limit instead of a rounded product.
        if (nextSeconds <= limits.getFirst() / 1_000f) {
            return (double) limits.getFirst();
        }
        if (nextSeconds >= limits.getLast() / 1_000f) {
            return (double) limits.getLast();
        }
        // Widened to double before multiplying, so the float is not scaled in float precision.
        return nextSeconds * 1_000.0;
    }
}
