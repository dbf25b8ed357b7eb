package app.garravan.reverb;

import androidx.annotation.NonNull;

import kotlin.ranges.IntRange;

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
}
