/*
 * Mutable holder pairing a float seconds delta with elapsed nanoseconds, both starting at zero.
 */
package app.garravan.reverb;

public final class FineAdjustCommitAccumulator {
    public float deltaSeconds;
    public long elapsedNanos;
}
