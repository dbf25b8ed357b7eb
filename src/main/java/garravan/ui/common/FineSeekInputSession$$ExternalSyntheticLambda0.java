/*
 * Carries one increment of fine-seek input, a delta and elapsed nanoseconds, and on invoke folds
 * it into the session's shared commits accumulator. When the summed elapsed time reaches
 * 33,333,333 ns, the pending delta is committed through onCommit and both totals reset; onUpdate
 * then always receives whatever is still pending.
 */
package garravan.ui.common;

import kotlin.Unit;
import garravan.ui.common.MergedLambda0;
import kotlin.jvm.functions.Function0;

public final class FineSeekInputSession$$ExternalSyntheticLambda0 implements Function0 {
    public final FineSeekInputSession session;
    public final float delta;
    public final long elapsed;
    public final MergedLambda0 onCommit;
    public final FineAdjustShuttleUpdate onUpdate;

    public FineSeekInputSession$$ExternalSyntheticLambda0(
            FineSeekInputSession fineSeekInputSession, float delta,
            long elapsed, MergedLambda0 onCommit,
            FineAdjustShuttleUpdate onUpdate
    ) {
        this.session = fineSeekInputSession;
        this.delta = delta;
        this.elapsed = elapsed;
        this.onCommit = onCommit;
        this.onUpdate = onUpdate;
    }

    @Override
    public final Object invoke() {
        final FineSeekInputSession fineSeekInputSession = this.session;
        FineAdjustCommitAccumulator fineAdjustCommitAccumulator = fineSeekInputSession.commits;
        float deltaSeconds = fineAdjustCommitAccumulator.deltaSeconds + this.delta;
        fineAdjustCommitAccumulator.deltaSeconds = deltaSeconds;
        // Elapsed time grows on every call, even when delta is zero.
        fineAdjustCommitAccumulator.elapsedNanos += this.elapsed;
        final long elapsedNanos = fineSeekInputSession.commits.elapsedNanos;
        MergedLambda0 commit = this.onCommit;
        FineAdjustShuttleUpdate update = this.onUpdate;
        // Flushes the accumulated delta at most about 30 times per second.
        if (elapsedNanos >= 33333333L) {
            fineSeekInputSession.commits.deltaSeconds = 0.0f;
            fineSeekInputSession.commits.elapsedNanos = 0L;
            // Both totals reset even when the pending delta is zero, but onCommit is skipped then.
            // Example: three increments of 0.1 at 12 ms each reach 36 ms on the third, committing
            // about 0.3.
            if (deltaSeconds != 0.0f) {
                commit.invoke(deltaSeconds);
            }
        }
        // Right after a flush this passes 0, so onUpdate sees only the uncommitted remainder.
        update.invoke(fineSeekInputSession.commits.deltaSeconds);
        return Unit.INSTANCE;
    }
}
