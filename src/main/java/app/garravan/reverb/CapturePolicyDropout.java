/*
 * Start times of a dropout; endedAtElapsedMillis stays null until set, and being volatile, the
 * write is seen by other threads.
 */
package app.garravan.reverb;

public final class CapturePolicyDropout {
    public final long wallMillis;
    public final long elapsedMillis;

    public volatile Long endedAtElapsedMillis;

    public CapturePolicyDropout(long wallMillis, long elapsedMillis) {
        this.wallMillis = wallMillis;
        this.elapsedMillis = elapsedMillis;
    }
}
