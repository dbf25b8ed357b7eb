package app.garravan.reverb;

import androidx.annotation.NonNull;

import kotlin.ranges.IntRange;
import garravan.ui.reverb.InlineFineSeekTarget;

/** Bounds fine-seek display/command targets without letting a zero-length timeline invert a range. */
public final class FineSeekPositionKt {
    private FineSeekPositionKt() {}

    @NonNull
    public static IntRange inlineFineSeekLimits(
            int durationMs,
            @NonNull final InlineFineSeekTarget target
    ) {
        final var singleMillisecond = new kotlin.ranges.IntRange(1, 1);
        // Durations below 1 become 1, so a zero-length timeline gives the playhead [0, 1] instead
        // of [0, 0] or an inverted range.
        final var effectiveDurationMs = durationMs < singleMillisecond.getFirst() ? singleMillisecond.getFirst() : durationMs;
        if (target == InlineFineSeekTarget.PLAYHEAD) {
            return new kotlin.ranges.IntRange(0, effectiveDurationMs);
        }
        // Non-playhead targets always get limits here because the duration passed in is at least
        // 1.
        final var limits = InlineTrimBoundaryActionKt.inlineTrimBoundaryLimits(effectiveDurationMs, target);
        if (limits == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return limits;
    }

    /**
     * Catalog column projection that keeps text only: a text value is cut to maxLength + 1
     * characters, so a reader can tell a value over the limit, and any other type reads as NULL.
     */
    @NonNull
    public static String recordingCatalogBoundedTextProjection(int maxLength, @NonNull String column) {
        return "CASE WHEN typeof(" + column + ") = 'text' THEN substr(" + column + ", 1, " + (maxLength + 1)
                + ") ELSE NULL END AS " + column;
    }

    /** Catalog column projection that keeps integers only; any other type reads as fallback. */
    @NonNull
    public static String recordingCatalogIntegerProjection(@NonNull String column, @NonNull String fallback) {
        return "CASE WHEN typeof(" + column + ") = 'integer' THEN " + column + " ELSE " + fallback + " END AS " + column;
    }
}
