/*
 * Each invocation is one frame of fine-seek motion, summed into the accumulator owned by the
 * shared FineSeekInputSession. Ticks built on one session therefore add into one running sum,
 * which the session's settle callback can clear between ticks. commitSink receives the batched
 * deltas, and valueSink receives the remainder after every frame.
 */
package app.garravan.reverb;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Adds one frame's motion to the session's accumulator, commits the summed delta once about 33 ms
 * have passed, and reports the delta that is still pending.
 */
public final class FineSeekFrameTick implements Function0<Unit> {
    private static final long COMMIT_INTERVAL_NANOS = 33_333_333L;

    public final FineSeekInputSession session;
    public final float frameSeconds;
    public final long frameNanos;
    @NonNull public final Function1 commitSink;
    @NonNull public final Function1 valueSink;

    public FineSeekFrameTick(
            FineSeekInputSession session,
            float frameSeconds,
            long frameNanos,
            @NonNull final Function1 commitSink,
            @NonNull final Function1 valueSink
    ) {
        this.session = session;
        this.frameSeconds = frameSeconds;
        this.frameNanos = frameNanos;
        this.commitSink = commitSink;
        this.valueSink = valueSink;
    }

    @Override
    public Unit invoke() {
        var commits = session.commits;
        commits.deltaSeconds = commits.deltaSeconds + frameSeconds;
        commits.elapsedNanos = commits.elapsedNanos + frameNanos;
        // Example: with frameNanos of 16_666_667, the sum reaches 33_333_334 on the second tick,
        // so two frames of motion are committed together and both counters restart.
        if (commits.elapsedNanos >= COMMIT_INTERVAL_NANOS) {
            final var pending = commits.deltaSeconds;
            commits.deltaSeconds = 0.0F;
            commits.elapsedNanos = 0L;
            // A batch that sums to zero, such as equal motion back and forth, produces no commit
            // but still resets the counters.
            if (pending != 0f) commitSink.invoke(pending);
        }
        valueSink.invoke(session.commits.deltaSeconds);
        return Unit.INSTANCE;
    }
}
