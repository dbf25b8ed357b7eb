/*
 * Binds pointer hit testing to one incidents screen view. It follows the view's current list, and
 * for that list it builds a scroll owner and a scroll-indicator hit layout. It also caches one
 * Layout per child view in an identity map, which Layout.getChildrenInHitOrder fills on demand.
 * The constructor claims the view's pointerMembershipChanged slot with an object that references
 * refresh. refresh swaps the list-specific objects when the list instance changes, and retires
 * layouts whose views have left the content. Layouts and their node wrappers read listView,
 * listScroll, indicatorHit and closed from here to decide whether they are still live, and close
 * tears everything down once.
 */
package app.garravan.reverb.nativeui;

import android.view.View;
import android.view.ViewParent;

import app.garravan.reverb.DurablePcmPinsUnaryLambda;
import app.garravan.reverb.Lock;
import app.garravan.reverb.MainActivity$$ExternalSyntheticLambda3;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import kotlin.ExceptionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.common.DropdownGroupLambda0;
import garravan.ui.geometry.Offset;
import garravan.ui.components.NativeToolbarActionStyle;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;
import garravan.ui.reverb.AboutInputGeometryRootHit1;
import garravan.ui.reverb.ReverbDesign;
import garravan.ui.reverb.ReverbGlyphViewLambda3;
import garravan.ui.reverb.ReverbIncidentsContentView;
import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.scroll.NativeSourceRecyclerView;
import garravan.ui.unit.DensityWithConverter;

public final class NativeIncidentsPointerBinding implements AutoCloseable {
    /**
     * Hit layout for the scroll indicator of listView. It is replaced together with listScroll and
     * listView whenever refresh sees a different list instance, and it is null when there is no
     * list.
     */
    public NativeScrollIndicatorHitLayout indicatorHit;
    /**
     * Holds whether the observer scroll node of the current list last saw a pressed change in the
     * INITIAL pass. It is reset to false when the list is swapped and when the current owner's
     * node is cancelled.
     */
    public boolean listHasPointer;
    /**
     * Layouts and scroll nodes compare their own owner against this field by identity, both to
     * rebuild their nodes and to decide whether they are still attached.
     */
    public NativeLibraryScrollOwner listScroll;
    public NativeSourceRecyclerView listView;
    public final NativeWindowPointerCoordinates geometry;
    public final MonotonicFrameClock frames;
    public final CoroutineScope scope;
    public final DurablePcmPinsUnaryLambda parentInterested;
    public final Lock nested;
    public final NativeIncidentsScreenView view;

    /**
     * Keyed by view identity rather than equals. Layout.getChildrenInHitOrder fills it, and
     * refresh, the detach listener and close remove entries.
     */
    public final IdentityHashMap<View, NativeIncidentsPointerBinding$Layout> layouts;
    public final AboutInputGeometryRootHit1 layout;

    /**
     * Once this is set, refresh does nothing and sourceAttached returns false for every view, so
     * every wrapped node reports detached.
     */
    public boolean closed;
    public final ReverbGlyphViewLambda3 membership;

    public final float getMinimumTarget() {
        NativeToolbarActionStyle action = ReverbDesign.appearance.getToolbars().getAction();
        // Converts 48 dp to pixels with the theme density; a density of 2.5 gives 120 px. Both
        // dimensions of every Layout's minimum touch target use this value.
        return ((DensityWithConverter) this.view.getPointerEnvironment().theme.density).density * 48.0f;
    }

    public NativeIncidentsPointerBinding(NativeIncidentsScreenView view, NativeWindowPointerCoordinates geometry, MonotonicFrameClock frames, CoroutineScope scope, DurablePcmPinsUnaryLambda parentInterested) {
        this.view = view;
        this.geometry = geometry;
        this.frames = frames;
        this.scope = scope;
        this.parentInterested = parentInterested;
        this.layouts = new IdentityHashMap<>();
        // The same lock instance is passed to every scroll owner that refresh creates.
        this.nested = new Lock((byte) 16);
        this.layout = new AboutInputGeometryRootHit1(this, (byte) 1);
        Function0<Unit> changed = () -> {
            refresh();
            return Unit.INSTANCE;
        };
        // Only one binding may own a view at a time. If the slot is already filled, the
        // constructor throws IllegalStateException instead of taking it over.
        if (this.view.getPointerMembershipChanged() == null) {
            this.view.setPointerMembershipChanged(changed);
            this.membership = new ReverbGlyphViewLambda3(this.view, changed, (byte) 3);
            // If the first refresh throws, close undoes the partial setup. Any failure from close
            // is attached as suppressed to the original error, which is then rethrown.
            try {
                refresh();
            } catch (Throwable e) {
                try {
                    close();
                } catch (Throwable e2) {
                    ExceptionsKt.addSuppressed(e, e2);
                }
                throw e;
            }
            return;
        }
        throw new IllegalStateException("Incidents already has a pointer binding".toString());
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        // Calling close again does nothing, even if the first call threw.
        if (!this.closed) {
            this.closed = true;
            NativeLibraryScrollOwner nativeLibraryScrollOwner;
            MainActivity$$ExternalSyntheticLambda3 cleanup = new MainActivity$$ExternalSyntheticLambda3(this, (byte) 20);
            // Every teardown step runs even if an earlier one threw. The first failure is kept,
            // and each later one is added to it as suppressed.
            Throwable throwable = null;
            try {
                cleanup.invoke();
            } catch (Throwable th) {
                throwable = th;
            }
            try {
                NativeScrollIndicatorHitLayout nativeScrollIndicatorHitLayout = this.indicatorHit;
                if (nativeScrollIndicatorHitLayout != null) {
                    nativeScrollIndicatorHitLayout.retire();
                }
            } catch (Throwable th2) {
                if (throwable == null) {
                    throwable = th2;
                } else {
                    ExceptionsKt.addSuppressed(throwable, th2);
                }
            }
            this.indicatorHit = null;
            // The fields are cleared before the owner is closed. Scroll nodes compare
            // binding.listScroll to their owner, so they already report detached while the owner
            // shuts down.
            nativeLibraryScrollOwner = this.listScroll;
            this.listScroll = null;
            this.listView = null;
            if (nativeLibraryScrollOwner != null) {
                try {
                    nativeLibraryScrollOwner.close();
                } catch (Throwable th22) {
                    if (throwable == null) {
                        throwable = th22;
                    } else {
                        ExceptionsKt.addSuppressed(throwable, th22);
                    }
                }
            }
            IdentityHashMap<View, NativeIncidentsPointerBinding$Layout> identityHashMap = this.layouts;
            for (NativeIncidentsPointerBinding$Layout layout : identityHashMap.values()) {
                layout.getClass();
                try {
                    layout.retire();
                } catch (Throwable th222) {
                    if (throwable == null) {
                        throwable = th222;
                    } else {
                        ExceptionsKt.addSuppressed(throwable, th222);
                    }
                }
            }
            // The map is emptied even when one of the retire calls threw.
            identityHashMap.clear();
            if (throwable != null) {
                // rethrow lets a checked throwable pass out of close without a throws clause.
                throw rethrow(throwable);
            }
        }
    }

    public final void refresh() {
        if (this.closed) {
            return;
        }
        ReverbIncidentsContentView content = this.view.getPointerContent();
        NativeSourceRecyclerView list = content != null ? content.getPointerList() : null;
        NativeSourceRecyclerView recyclerView = this.listView;
        NativeScrollIndicatorHitLayout nativeScrollIndicatorHitLayout = null;
        // Compared by identity. The same list instance keeps its owner and indicator, while a new
        // list or null rebuilds both.
        if (list != recyclerView) {
            NativeScrollIndicatorHitLayout nativeScrollIndicatorHitLayout2 = this.indicatorHit;
            if (nativeScrollIndicatorHitLayout2 != null) {
                nativeScrollIndicatorHitLayout2.retire();
            }
            this.indicatorHit = null;
            NativeLibraryScrollOwner nativeLibraryScrollOwner2 = this.listScroll;
            this.listScroll = null;
            this.listView = null;
            // A newly installed list starts without a held pointer.
            this.listHasPointer = false;
            if (nativeLibraryScrollOwner2 != null) {
                nativeLibraryScrollOwner2.close();
            }
            this.listView = list;
            // An owner and an indicator exist only when the content exposes a list; with no list,
            // both stay null.
            this.listScroll = (NativeLibraryScrollOwner) (list != null ? new NativeLibraryScrollOwner(list, this.view.getPointerEnvironment(), this.frames, this.scope, this.nested, (Function1) this.parentInterested) : null);
            if (list != null) {
                nativeScrollIndicatorHitLayout = new NativeScrollIndicatorHitLayout(list, this.geometry, (Function1<Offset, Boolean>) offset -> offset.getX() >= 0f && offset.getX() < list.getWidth() && offset.getY() >= 0f && offset.getY() < list.getHeight(), (Function0) new DropdownGroupLambda0(this, list, (byte) 5));
            }
            this.indicatorHit = nativeScrollIndicatorHitLayout;
        }
        // Retire layouts whose views are no longer shown inside the incidents content.
        IdentityHashMap<View, NativeIncidentsPointerBinding$Layout> identityHashMap = this.layouts;
        Iterable keySet = identityHashMap.keySet();
        keySet.getClass();
        // Stale keys are collected first and removed afterwards, so the map is never modified
        // while its key set is being iterated.
        ArrayList detached = new ArrayList();
        for (Object key : keySet) {
            if (!sourceAttached((View) key)) {
                detached.add(key);
            }
        }
        int i2 = 0;
        int size = detached.size();
        while (i2 < size) {
            NativeIncidentsPointerBinding$Layout layout = identityHashMap.remove((View) detached.get(i2));
            i2++;
            if (layout != null) {
                // Retiring removes the view's detach listener and cancels its click node, if it
                // has one.
                layout.retire();
            }
        }
    }

    /**
     * Returns true only if the binding is open, the view is attached to a window, and every view
     * from it up to and including the content view is VISIBLE (visibility 0).
     */
    public final boolean sourceAttached(View view) {
        View candidate;
        if (this.closed || !view.isAttachedToWindow()) {
            return false;
        }
        ReverbIncidentsContentView content = this.view.getPointerContent();
        if (content == null) {
            return false;
        }
        // A visible button whose parent is INVISIBLE stops the walk at the parent and yields
        // false.
        for (View current = view; current != null && current.getVisibility() == 0; current = candidate) {
            if (current == content) {
                return true;
            }
            ViewParent parent = current.getParent();
            // A parent that is not a View, such as the view root, ends the walk with false.
            candidate = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write throw rethrow(t); it never
        // returns normally.
        throw (T) thrown;
    }
}
