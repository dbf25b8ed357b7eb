/*
 * Holds a sheet's pointer hit lists and merges them into combinedContentHits, which other parts
 * read through a SheetPointerAccessor. Callers set the lists, root and contentWrapper, then call
 * refreshContentHits to rebuild the merged list; nothing else rebuilds it. close cancels pointer
 * input on the root and resets every list to empty.
 */
package garravan.ui.components;


import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import garravan.ui.input.phase.NativeWindowPointerCoordinates;
import garravan.ui.input.phase.PhasePointerRoot;
import garravan.ui.reverb.AboutInputGeometryRootHit1;

public final class SheetPointerOwner implements AutoCloseable {
    public boolean actionsInViewport;
    public SheetRoot root;
    public kotlin.jvm.functions.Function1 contentWrapper;
    public final float density;
    public final NativeWindowPointerCoordinates geometry;
    public List sheets;
    public List contentHits;
    public EmptyList pinnedActionHits;
    public List fixedContentHits;
    public List combinedContentHits;
    public final AboutInputGeometryRootHit1 layout;

    public SheetPointerOwner(float density) {
        this.density = density;
        // Kind 2 makes the accessor return root, so root must be set before geometry asks for it.
        this.geometry = new NativeWindowPointerCoordinates(new SheetPointerAccessor(this, (byte) 2));
        // Every list starts as the shared empty list, so none is ever null.
        EmptyList emptyList = EmptyList.INSTANCE;
        this.sheets = emptyList;
        this.contentHits = emptyList;
        this.pinnedActionHits = emptyList;
        this.fixedContentHits = emptyList;
        this.combinedContentHits = emptyList;
        this.layout = new AboutInputGeometryRootHit1(this, (byte) 4);
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        PhasePointerRoot phasePointerRoot = this.root;
        if (phasePointerRoot != null) {
            // Pointer input is cancelled before the root reference is dropped.
            phasePointerRoot.cancelPointerInput();
        }
        EmptyList emptyList = EmptyList.INSTANCE;
        this.sheets = emptyList;
        this.contentHits = emptyList;
        this.pinnedActionHits = emptyList;
        this.fixedContentHits = emptyList;
        this.combinedContentHits = emptyList;
        this.root = null;
        this.contentWrapper = null;
    }

    public final void refreshContentHits() {
        kotlin.jvm.functions.Function1 contentWrapper = this.contentWrapper;
        List list;
        if (contentWrapper == null) {
            // Without a wrapper the merged order is pinned actions, then content, then fixed hits.
            list = CollectionsKt.plus(CollectionsKt.plus(this.pinnedActionHits, this.contentHits), this.fixedContentHits);
        } else {
            // All fixed hits but the last are wrapped together with the content; the last one stays outside.
            List fixedContentHits = this.fixedContentHits;
            // Example: with fixed hits [a, b, c] and content [x], leadingCount is 2, so wrapped is
            // [x, a, b] and the trailing list is [c]. For an empty fixed list, leadingCount is -1,
            // which is clamped to 0.
            int leadingCount = fixedContentHits.size() - 1;
            List wrappedHits = CollectionsKt.plus(this.contentHits, CollectionsKt.take(fixedContentHits, leadingCount < 0 ? 0 : leadingCount));
            List trailingHits;
            // With zero or one fixed hits the whole fixed list becomes the trailing list: either
            // empty or that single hit.
            if (1 >= fixedContentHits.size()) {
                trailingHits = CollectionsKt.toList(fixedContentHits);
            } else {
                trailingHits = CollectionsKt.listOf(CollectionsKt.last(fixedContentHits));
            }
            // With pinned [p], actionsInViewport gives [wrap([p, x, a, b]), c]. Otherwise the
            // pinned hits stay outside the wrapper, giving [p, wrap([x, a, b]), c].
            list = this.actionsInViewport
                    ? CollectionsKt.plus(CollectionsKt.listOf(contentWrapper.invoke(CollectionsKt.plus(this.pinnedActionHits, wrappedHits))), trailingHits)
                    : CollectionsKt.plus(CollectionsKt.plus(this.pinnedActionHits, CollectionsKt.listOf(contentWrapper.invoke(wrappedHits))), trailingHits);
        }
        this.combinedContentHits = list;
    }
}
