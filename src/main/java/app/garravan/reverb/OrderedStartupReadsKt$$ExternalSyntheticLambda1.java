/*
 * Holds one worker's arguments so the shared ordered-read loop can run on an executor thread. Each
 * worker fills values[i] with the mapper applied to results[start + i].
 */
package app.garravan.reverb;

import java.util.concurrent.atomic.AtomicInteger;

public final class OrderedStartupReadsKt$$ExternalSyntheticLambda1 implements Runnable {
    public final int firstResultInclusive;
    public final Object[] values;
    public final PersistentAudioChunkStore$scanChunkFilesLocked$1 mapper;
    public final Object[] results;
    public final int start;
    public final AtomicInteger nextIndex;

    public OrderedStartupReadsKt$$ExternalSyntheticLambda1(int firstResultInclusive, int start,
            PersistentAudioChunkStore$scanChunkFilesLocked$1 mapper, AtomicInteger nextIndex, Object[] values,
            Object[] results) {
        this.firstResultInclusive = firstResultInclusive;
        this.values = values;
        this.mapper = mapper;
        this.results = results;
        this.start = start;
        this.nextIndex = nextIndex;
    }

    @Override
    public final void run() {
        // Passes start first, unlike the constructor's order. Workers share nextIndex and both
        // arrays, and the atomic claims keep their index chunks disjoint.
        OrderedStartupReadsKt.forEachOrderedStartupRead$readPartition(start, firstResultInclusive, mapper, nextIndex,
                values, results);
    }
}
