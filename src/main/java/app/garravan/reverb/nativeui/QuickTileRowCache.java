/*
 * Keeps cached quick-tile rows in an eight-slot array and in a list that records the order they
 * were added, together with a stored function named create. Closing releases every row in that
 * recorded order and then empties both the list and the slots.
 */
package app.garravan.reverb.nativeui;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.jvm.functions.Function1;

public final class QuickTileRowCache implements AutoCloseable {
    public final Entry[] slots;
    public final ArrayList creationOrder;
    public final Function1 create;

    public QuickTileRowCache(Function1 create) {
        this.create = create;
        this.slots = new Entry[8];
        this.creationOrder = new ArrayList(8);
    }

    @Override
    public final void close() {
        ArrayList creationOrder = this.creationOrder;
        int index = 0;
        int size = creationOrder.size();
        // The size is read once before the loop, so rows are closed first-added first. Each
        // entry's row must be a NativeQuickTileRowView, or the cast throws before the stores are
        // cleared.
        while (index < size) {
            Object entry = creationOrder.get(index);
            index++;
            ((garravan.ui.components.NativeQuickTileRowView) ((Entry) entry).row).close();
        }
        this.creationOrder.clear();
        // The slots are nulled only after the list is cleared. The array keeps its length of
        // eight, so the cache can be filled again after close.
        Arrays.fill(this.slots, 0, this.slots.length, null);
    }

    /*
     * Immutable entry tying a slot number and a revision string to a cached row of any type; nothing
     * is validated.
     */
    public static final class Entry {
        public final int slot;
        public final String revision;
        public final Object row;

        public Entry(int slot, String revision, Object row) {
            this.slot = slot;
            this.revision = revision;
            this.row = row;
        }
    }
}
