package app.garravan.reverb;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class OrderedStartupReadsKt {
    /**
     * Maps the worker's own first index, then keeps claiming chunks of eight indices from [nextIndex]
     * until every slot is filled.
     */
    public static final void forEachOrderedStartupRead$readPartition(int start, int firstResultInclusive, PersistentAudioChunkStore$scanChunkFilesLocked$1 mapper, AtomicInteger nextIndex, Object[] values, Object[] results) {
        if (firstResultInclusive < values.length) {
            // The first index is skipped when it lies past the end.
            values[firstResultInclusive] = mapper.invoke(results[start + firstResultInclusive]);
        }
        while (true) {
            // getAndAdd can move past the length; any chunk start at or beyond it ends the loop,
            // e.g. 20 values are claimed as 0-7, 8-15 and 16-19.
            int chunkStart = nextIndex.getAndAdd(8);
            if (chunkStart >= values.length) {
                return;
            }
            int chunkEnd = Math.min(chunkStart + 8, values.length);
            for (int index = chunkStart; index < chunkEnd; index++) {
                values[index] = mapper.invoke(results[start + index]);
            }
        }
    }
}
