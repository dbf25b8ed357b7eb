/*
 * Mutable record of one slot and generation; bound starts false and lifetimeId null until callers
 * set them.
 */
package app.garravan.reverb;

public final class QuickSaveTileObservationSession {
    public boolean bound;
    public final long generation;
    public String lifetimeId;
    public final int slot;

    public QuickSaveTileObservationSession(int slot, long generation) {
        this.slot = slot;
        this.generation = generation;
    }
}
