/*
 * Atomic fence that lets a preference change apply only for the generation currently fenced.
 */
package app.garravan.reverb;

/**
 * @property generation the generation currently fenced; zero when none is pending.
 */
public final class CaptureControlFence {
    public final java.util.concurrent.atomic.AtomicLong generation;

    public CaptureControlFence(byte b) {
        switch (b) {
            case 1:
                // Both branches start at zero, meaning no generation is fenced.
                generation = new java.util.concurrent.atomic.AtomicLong(0L);
                break;
            default:
                generation = new java.util.concurrent.atomic.AtomicLong();
                break;
        }
    }

    public void finish(final long runtimeGeneration) {
        // Clears the fence only if it still holds this generation, so a stale finish for
        // generation 6 leaves a fence on 7 in place.
        generation.compareAndSet(runtimeGeneration, 0L);
    }

    public boolean mayApply(final java.lang.Long preferenceGeneration) {
        // A null generation always passes. Example: with 7 fenced, mayApply(7) is true and
        // mayApply(6) is false.
        return (preferenceGeneration == null || preferenceGeneration.longValue() == generation.get())
            ;
    }

}
