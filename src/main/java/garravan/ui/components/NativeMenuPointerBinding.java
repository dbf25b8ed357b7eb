/*
 * Connects pointer input for a popup menu's content view. It builds hit layouts for the whole
 * content, its viewport and its column, plus one click layout per row, and all of them share one
 * window-coordinate geometry and the minimum helper. The supplier and hit-test objects hold this
 * binding and read its fields each time they run, so later changes to root and reversedRows are
 * seen without rebuilding the layouts. root has to be set before the geometry supplier is called,
 * and refreshRows has to run whenever the column's rows change. close cancels root's pointer
 * input, closes the vertical binding and clears the row state.
 */
package garravan.ui.components;

import app.garravan.reverb.OnboardingPointerGeometry;
import android.view.ViewConfiguration;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;


import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import garravan.ui.common.SegmentedSelector$$ExternalSyntheticLambda0;
import garravan.ui.graphics.NoiseTextureFunction0;
import garravan.ui.graphics.NoiseTextureFunction2;
import garravan.ui.input.phase.NativeClickPhaseNode;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;
import garravan.ui.input.phase.PhasePointerRoot;
import garravan.ui.input.phase.ViewClickPhaseEndpoint;
import garravan.ui.interaction.view.ViewClickController;
import garravan.ui.input.phase.InertViewPointerNode;
import garravan.ui.scroll.NativeVerticalPhaseBinding;
import garravan.ui.unit.DensityWithConverter;

public final class NativeMenuPointerBinding implements AutoCloseable {
    public final NativeMenuContent content;
    public final DensityWithConverter density;
    /**
     * Assigned from outside and null until then. Supplier kind 0 reads it lazily, refreshRows
     * pushes it onto every row, and close cancels its pointer input.
     */
    public NativePopupMenu root;
    public final NativeWindowPointerCoordinates geometry;
    public final ViewConfiguration config;
    public final NativeVerticalPhaseBinding vertical;
    public final OnboardingPointerGeometry.Layout layout;
    public final NativeMinimumTouchTarget minimum;
    /**
     * Keyed by row view identity, so each row instance keeps its own layout across refreshes.
     */
    public final IdentityHashMap rowLayouts;
    /**
     * Replaced as a whole by refreshRows and close; supplier kind 3 returns whichever list is
     * current.
     */
    public List reversedRows;
    public final List viewportChildren;
    public final NativeRetainedViewHitLayout surfaceLayout;
    public final List surfaceChildren;

    public NativeMenuPointerBinding(NativeMenuContent content, DensityWithConverter density) {
        this.content = content;
        this.density = density;
        this.geometry = new NativeWindowPointerCoordinates(new NativeMenuPointerBindingSupplier(this, 0));
        this.config = ViewConfiguration.get(content.getContext());
        this.vertical = new NativeVerticalPhaseBinding(content.getViewport(), new NativeMenuPointerBindingSupplier(this, 1), new NativeMenuPointerBindingSupplier(this, 2), new NoiseTextureFunction2((byte) 24));
        // 48 density units on each side, packed as two equal floats (width high, height low).
        this.minimum = () -> {
            float size = this.density.density * 48.0f;
            return (long) Float.floatToRawIntBits(size) << 32 | Float.floatToRawIntBits(size) & 0xffffffffL;
        };
        this.rowLayouts = new IdentityHashMap();
        this.reversedRows = EmptyList.INSTANCE;
        // The list argument here is the empty list current at construction; supplier kind 3 is
        // what returns the rows stored later by refreshRows.
        this.viewportChildren = CollectionsKt.listOf(new NativeRetainedViewHitLayout(content.getColumn(), this.geometry, this.minimum, this.reversedRows, new NativeMenuPointerBindingSupplier(this, 3), null, 32));
        this.surfaceChildren = CollectionsKt.listOf(new NativeRetainedViewHitLayout(content.getViewport(), this.geometry, this.minimum, this.vertical.nodes, new NativeMenuPointerBindingSupplier(this, 4), new NativeMenuPointerBindingHitTest(this, 0)));
        this.surfaceLayout = new NativeRetainedViewHitLayout(content, this.geometry, this.minimum, CollectionsKt.listOf(new InertViewPointerNode(content)), new NativeMenuPointerBindingSupplier(this, 5), new NativeMenuPointerBindingHitTest(this, 1));
        this.layout = new OnboardingPointerGeometry.Layout(this);
    }

    /**
     * Syncs rowLayouts with the column's current rows, creating a click layout for any new row,
     * then rebuilds reversedRows from them.
     */
    public final void refreshRows() {
        ArrayList<NativeMenuRowView> rows = this.content.getColumn().getRows();
        // Drops the layouts of rows that have left the column.
        this.rowLayouts.keySet().retainAll(rows);
        for (NativeMenuRowView nativeMenuRowView : rows) {
            // Runs for existing rows too, so a root replaced since the last refresh reaches every
            // row.
            nativeMenuRowView.setPointerRoot(this.root);
            if (this.rowLayouts.get(nativeMenuRowView) == null) {
                // Wraps a reference to vertical's interested method, passed as the new click
                // node's third argument.
                NativePopupMenu$1 interestFilter = new NativePopupMenu$1(1, this.vertical, NativeVerticalPhaseBinding.class, "interested", "interested(Lsmallthingz/ui/input/phase/NativeDragPointerChange;)Z", 0, (byte) 24);
                IdentityHashMap identityHashMap = this.rowLayouts;
                ViewClickController input = nativeMenuRowView.getInput();
                identityHashMap.put(nativeMenuRowView, new NativeRetainedViewHitLayout(nativeMenuRowView, this.geometry, this.minimum, CollectionsKt.listOf(new NativeClickPhaseNode(nativeMenuRowView, new ViewClickPhaseEndpoint(input), interestFilter)), new NoiseTextureFunction0((byte) 2), new SegmentedSelector$$ExternalSyntheticLambda0(nativeMenuRowView, this, (byte) 18)));
            }
        }
        // Row hit layouts are kept with the last row first.
        List reversedList = CollectionsKt.asReversed(rows);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(reversedList, 10));
        Iterator it = reversedList.iterator();
        while (true) {
            // Reads the rows backwards, so rows [A, B, C] yield the layouts of C, B, A.
            if (!it.hasNext()) {
                break;
            }
            Object obj = this.rowLayouts.get((NativeMenuRowView) it.next());
            // If a row has no layout, the method stops here and reversedRows keeps its previous
            // list.
            if (obj == null) {
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
                return;
            }
            arrayList.add((NativeRetainedViewHitLayout) obj);
        }
        this.reversedRows = arrayList;
    }

    @Override
    public final void close() {
        // root may still be null if it was never set.
        PhasePointerRoot phasePointerRoot = this.root;
        if (phasePointerRoot != null) {
            phasePointerRoot.cancelPointerInput();
        }
        this.vertical.close();
        this.rowLayouts.clear();
        // Supplier kind 3 returns no rows after close until refreshRows runs again.
        this.reversedRows = EmptyList.INSTANCE;
    }
}
