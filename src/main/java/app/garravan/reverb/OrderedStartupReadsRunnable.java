/*
 * Packages one call of forEachOrderedStartupRead$readPartition with all its arguments so the call
 * can be handed off as a Runnable. Several instances can be given the same results and reads
 * arrays and the same remaining counter, each differing only by index and offset.
 */
package app.garravan.reverb;

import java.util.concurrent.atomic.AtomicInteger;

public final class OrderedStartupReadsRunnable implements Runnable {
    public final int offset;
    public final Object[] results;
    public final ReverbService$onCreate$7 readFunction;
    public final Object[] reads;
    public final int index;
    public final AtomicInteger remaining;

    /**
     * The constructor takes offset before index, but run passes index before offset, so keep both
     * orders in mind when editing either one.
     */
    public OrderedStartupReadsRunnable(int offset, int index, ReverbService$onCreate$7 readFunction,
            AtomicInteger remaining, Object[] results, Object[] reads) {
        this.offset = offset;
        this.results = results;
        this.readFunction = readFunction;
        this.reads = reads;
        this.index = index;
        this.remaining = remaining;
    }

    @Override
    public final void run() {
        LibraryListItemsKt.forEachOrderedStartupRead$readPartition(index, offset, readFunction, remaining, results,
                reads);
    }
}
