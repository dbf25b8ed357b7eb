package app.garravan.reverb;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Two parallel arrays of eight slots each, updated atomically per slot.
 */
public final class QuickSaveTileObservationLifetimes {
    public final AtomicLongArray generations = new AtomicLongArray(8);
    public final AtomicLongArray observationGenerations = new AtomicLongArray(8);

    /** A session may commit only once bound to a lifetime id and while its slot generation is unchanged. */
    public boolean acceptsCommit(QuickSaveTileObservationSession session) {
        return session.lifetimeId != null && session.generation == generations.get(session.slot);
    }
}
