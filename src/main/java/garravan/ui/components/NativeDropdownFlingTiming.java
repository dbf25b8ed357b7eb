/*
 * Tracks a fling's progress with a fixed duration, the last sampled timestamp, elapsed time, and a
 * completion fraction.
 */
package garravan.ui.components;

/** Integration state for a dropdown fling. */
public final class NativeDropdownFlingTiming {
    public final long durationNanos;
    public long lastNanos;
    public double elapsedNanos;
    public float fraction;
    public boolean isFinished;

    public NativeDropdownFlingTiming(long durationNanos, long startNanos) {
        this.durationNanos = durationNanos;
        lastNanos = startNanos;
        // A zero duration is finished from the start, with fraction already at 1.
        fraction = durationNanos == 0 ? 1f : 0f;
        isFinished = durationNanos == 0;
        // Rejects negative durations. The check runs after the fields are assigned, but no object
        // is returned when it fails.
        if (durationNanos < 0) throw new IllegalArgumentException("Failed requirement.");
    }
}
