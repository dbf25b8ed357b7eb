/*
 * Read-only list view that joins the pending items and then the finished items without copying
 * them, so sizes and elements are read live from both backing lists. structure and
 * finishedIdentity are carried along untouched by the list operations.
 */
package app.garravan.reverb;

import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

import kotlin.collections.AbstractList;

public final class LibraryListSnapshot extends AbstractList<LibraryListItem> implements RandomAccess {
    public final ArrayList<LibraryListItem> pending;
    public final List<LibraryListItem> finished;
    public final Object structure;
    public final Object finishedIdentity;

    public LibraryListSnapshot(ArrayList<LibraryListItem> pending, List<LibraryListItem> finished, Object structure,
            Object finishedIdentity) {
        super();
        this.pending = pending;
        this.finished = finished;
        this.structure = structure;
        this.finishedIdentity = finishedIdentity;
    }

    @Override
    public final int getSize() {
        return pending.size() + finished.size();
    }

    @Override
    public final LibraryListItem get(int index) {
        // Bounds are checked against the combined size, e.g. with 2 pending and 3 finished items,
        // index 4 maps to finished.get(2) and index 5 throws.
        if (index < 0 || index >= getSize()) {
            throw new IndexOutOfBoundsException("index=" + index + ", size=" + getSize());
        }
        if (index < pending.size()) {
            return pending.get(index);
        }
        return finished.get(index - pending.size());
    }
}
