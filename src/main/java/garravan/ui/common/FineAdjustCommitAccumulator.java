/*
 * Mutable totals of pending seek delta and elapsed nanoseconds, summed and reset by the session's
 * commit lambda.
 */
package garravan.ui.common;

public final class FineAdjustCommitAccumulator {
    public float deltaSeconds;
    public long elapsedNanos;
}
