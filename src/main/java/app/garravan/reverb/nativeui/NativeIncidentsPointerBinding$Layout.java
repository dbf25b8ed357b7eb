/*
 * Describes one view of the incidents tree to the pointer hit tester. It reports whether the view
 * is placed, which pointer nodes it contributes, its visible children from top to bottom, its size
 * and minimum touch target, how screen points map to local ones and which local points it accepts.
 * Child Layouts are created on demand and cached in the binding's identity map, so a tree of
 * Layouts mirrors the view tree as it is tested. The current list view is special: its nodes come
 * from the binding's scroll owner and are rebuilt whenever that owner changes.
 */
package app.garravan.reverb.nativeui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import kotlin.math.MathKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import garravan.ui.common.SegmentedSelector$$ExternalSyntheticLambda0;
import garravan.ui.components.NativeGroupLayout;
import garravan.ui.input.phase.NativeClickPhaseHost;
import garravan.ui.input.phase.NativeClickPhaseNode;
import garravan.ui.input.phase.NativePointerLayerShape;
import garravan.ui.input.phase.InertViewPointerNode;
import garravan.ui.input.phase.NativeViewPointerHitLayout;
import garravan.ui.reverb.ReverbIncidentsContentView;
import garravan.ui.scroll.NativeSourceRecyclerView;
import garravan.ui.unit.DensityWithConverter;

public final class NativeIncidentsPointerBinding$Layout implements NativeViewPointerHitLayout {
    public final NativeIncidentsPointerBinding binding;
    public final NativeClickPhaseNode click;
    /**
     * Holds at most one node: the click node if the target is a click host, otherwise the shield
     * node for content or group views, otherwise nothing.
     */
    public final List fixedNodes;
    /**
     * Used only while the target is binding.listView. getNodes rebuilds it on demand and retire
     * empties it.
     */
    public List scrollNodes;
    public final NativeIncidentsPointerBinding$Layout$attachment$1 attachment;
    /**
     * The owner the current scrollNodes were built from, compared by identity with
     * binding.listScroll.
     */
    public NativeLibraryScrollOwner scrollOwner;
    public boolean retired;
    public final View target;

    public NativeIncidentsPointerBinding$Layout(NativeIncidentsPointerBinding $binding, View target) {
        this.binding = $binding;
        this.target = target;
        this.scrollNodes = EmptyList.INSTANCE;
        NativeClickPhaseNode nativeClickPhaseNode = null;
        NativeClickPhaseHost nativeClickPhaseHost = this.target instanceof NativeClickPhaseHost ? (NativeClickPhaseHost) this.target : null;
        if (nativeClickPhaseHost != null) {
            nativeClickPhaseNode = new NativeClickPhaseNode(this.target, nativeClickPhaseHost.getNativeClickEndpoint(), new SegmentedSelector$$ExternalSyntheticLambda0(this.binding, this, (byte) 2));
        }
        this.click = nativeClickPhaseNode;
        NativeIncidentsPointerBinding$Layout$owned$1 clickNode = nativeClickPhaseNode != null ? new NativeIncidentsPointerBinding$Layout$owned$1(nativeClickPhaseNode, this, this.binding) : null;
        NativeIncidentsPointerBinding$Layout$owned$1 shieldNode = (this.target instanceof ReverbIncidentsContentView) || (this.target instanceof NativeGroupLayout) ? new NativeIncidentsPointerBinding$Layout$owned$1(new InertViewPointerNode(this.target), this, $binding) : null;
        // Click takes precedence, so a content or group view that is also a click host contributes
        // only its click node.
        this.fixedNodes = clickNode != null ? CollectionsKt.listOf(clickNode) : shieldNode != null ? CollectionsKt.listOf(shieldNode) : EmptyList.INSTANCE;
        // Only views with a click or shield node, and recycler lists, listen for detach. Other
        // Layouts stay cached until refresh finds their view outside the content or the binding
        // closes.
        this.attachment = (this.click != null || shieldNode != null || (this.target instanceof NativeSourceRecyclerView)) ? new NativeIncidentsPointerBinding$Layout$attachment$1(this.binding, this) : null;
        View.OnAttachStateChangeListener listener = this.attachment;
        if (listener != null) {
            this.target.addOnAttachStateChangeListener(listener);
        }
    }

    @Override
    public final boolean getPlaced() {
        if (this.retired || !this.binding.sourceAttached(this.target) || !this.target.isLaidOut()) {
            return false;
        }
        // The list is not placed while its scroll indicator holds a pointer.
        if (this.target == this.binding.listView) {
            NativeScrollIndicatorHitLayout nativeScrollIndicatorHitLayout = this.binding.indicatorHit;
            if (nativeScrollIndicatorHitLayout != null && !nativeScrollIndicatorHitLayout.retired) {
                NativeSourceRecyclerView.ScrollIndicatorPointerNode nativeSourceRecyclerView$ScrollIndicatorPointerNode = nativeScrollIndicatorHitLayout.viewport.getIndicatorNode$app();
                // No indicator node, or a pointerId of Long.MIN_VALUE, counts as no pointer. Any
                // other id means the indicator holds a pointer, so the list reports itself as not
                // placed.
                if ((nativeSourceRecyclerView$ScrollIndicatorPointerNode == null || nativeSourceRecyclerView$ScrollIndicatorPointerNode.getPointerId() == Long.MIN_VALUE) == false) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final List getNodes() {
        NativeLibraryScrollOwner nativeLibraryScrollOwner;
        // For the list this is checked on every call. An owner that differs by identity (new,
        // replaced or cleared) rebuilds the nodes; otherwise the cached list is returned.
        if (this.target == this.binding.listView && this.scrollOwner != (nativeLibraryScrollOwner = this.binding.listScroll)) {
            this.scrollOwner = nativeLibraryScrollOwner;
            // The observer node comes first and is flagged to update listHasPointer; the drag node
            // follows. Each is wrapped twice, once to follow the owner and once to follow this
            // Layout.
            this.scrollNodes = nativeLibraryScrollOwner != null ? CollectionsKt.listOf(new NativeIncidentsPointerBinding$Layout$owned$1[]{new NativeIncidentsPointerBinding$Layout$owned$1(new NativeIncidentsPointerBinding$Layout$scrollNode$1(nativeLibraryScrollOwner.getObserverNode(), this.binding, nativeLibraryScrollOwner, true), this, this.binding), new NativeIncidentsPointerBinding$Layout$owned$1(new NativeIncidentsPointerBinding$Layout$scrollNode$1(nativeLibraryScrollOwner.getDragNode(), this.binding, nativeLibraryScrollOwner, false), this, this.binding)}) : EmptyList.INSTANCE;
        }
        // While the target is the list, its fixed click or shield node is never returned.
        return this.target == this.binding.listView ? this.scrollNodes : this.fixedNodes;
    }

    @Override
    public final List getChildrenInHitOrder() {
        if (!(this.target instanceof ViewGroup)) {
            return EmptyList.INSTANCE;
        }
        ViewGroup group = (ViewGroup) this.target;
        List arrayList = new ArrayList(group.getChildCount());
        // Children are walked from last to first, so the one drawn on top is tested first: visible
        // children A, B, C yield [C, B, A]. Invisible and gone children are skipped, but any
        // Layout already cached for them is kept.
        for (int i = group.getChildCount() - 1; -1 < i; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == 0) {
                IdentityHashMap<View, NativeIncidentsPointerBinding$Layout> layouts = this.binding.layouts;
                NativeIncidentsPointerBinding$Layout layout = layouts.get(child);
                if (layout == null) {
                    // A new child Layout registers its own detach listener in its constructor,
                    // where its type calls for one.
                    layout = new NativeIncidentsPointerBinding$Layout(this.binding, child);
                    layouts.put(child, layout);
                }
                arrayList.add(layout);
            }
        }
        return arrayList;
    }

    @Override
    public final long getSize_RTNFnO0() {
        float width = this.target.getWidth();
        float height = this.target.getHeight();
        // Width goes in the high 32 bits and height in the low 32, each as raw float bits. The low
        // half is masked so a negative bit pattern cannot spill ones into the high half.
        return (long) Float.floatToRawIntBits(width) << 32 | Float.floatToRawIntBits(height) & 0xffffffffL;
    }

    @Override
    public final long getMinimumTouchTarget_RTNFnO0() {
        float minimumWidth = this.binding.getMinimumTarget();
        float minimumHeight = this.binding.getMinimumTarget();
        // Both dimensions are the binding's 48 dp minimum in pixels, for example 120 by 120 at
        // density 2.5.
        return (long) Float.floatToRawIntBits(minimumWidth) << 32 | Float.floatToRawIntBits(minimumHeight) & 0xffffffffL;
    }

    public final void retire() {
        // Retiring twice does nothing.
        if (this.retired) {
            return;
        }
        this.retired = true;
        View.OnAttachStateChangeListener listener = this.attachment;
        if (listener != null) {
            this.target.removeOnAttachStateChangeListener(listener);
        }
        NativeClickPhaseNode nativeClickPhaseNode = this.click;
        if (nativeClickPhaseNode != null) {
            // Cancelling the click node ends any press in progress. fixedNodes stays in place, but
            // its wrappers report detached because retired is now set.
            nativeClickPhaseNode.cancel();
        }
        this.scrollOwner = null;
        this.scrollNodes = EmptyList.INSTANCE;
    }

    @Override
    public final long screenToLocal_hQBYu9c(long point) {
        // Maps through the binding's shared window geometry for this specific view.
        return this.binding.geometry.coordinates(this.target).local_hQBYu9c(point);
    }

    @Override
    public final boolean withinLayerBounds_szfHCVE(long localPosition) {
        if (this.target instanceof NativeGroupLayout) {
            // Positions arrive packed the same way as getSize, with x in the high 32 bits and y in
            // the low 32.
            return ((NativeGroupLayout) this.target).containsVisualPoint(Float.intBitsToFloat((int) (localPosition >> 32)), Float.intBitsToFloat((int) (localPosition & 0xffffffffL)));
        }
        if (this.target instanceof NativePointerLayerShape) {
            return ((NativePointerLayerShape) this.target).containsPointerLayer(Float.intBitsToFloat((int) (localPosition >> 32)), Float.intBitsToFloat((int) (localPosition & 0xffffffffL)));
        }
        if (this.target instanceof NativeSourceRecyclerView) {
            View list = (NativeSourceRecyclerView) this.target;
            float x = Float.intBitsToFloat((int) (localPosition >> 32));
            float y = Float.intBitsToFloat((int) (localPosition & 0xffffffffL));
            float density = ((DensityWithConverter) this.binding.view.getPointerEnvironment().theme.density).density;
            // The list also takes touches up to 30dp beyond its left and right edges.
            int slop = MathKt.roundToInt(density * 30.0F);
            // With density 2 the slop is 60 px, so on a list 300 px wide any x from -60 up to but
            // not including 360 is accepted. y must lie in [0, height).
            return x >= -slop && x < list.getWidth() + slop && y >= 0.0F && y < list.getHeight();
        }
        if (!(this.target instanceof ReverbIncidentsContentView)) {
            // Any other view type accepts every local point, whatever its bounds.
            return true;
        }
        View content = (ReverbIncidentsContentView) this.target;
        float x2 = Float.intBitsToFloat((int) (localPosition >> 32));
        float y2 = Float.intBitsToFloat((int) (localPosition & 0xffffffffL));
        // The content view uses half-open bounds, so a point exactly on the right or bottom edge
        // falls outside.
        return x2 >= 0.0F && x2 < content.getWidth() && y2 >= 0.0F && y2 < content.getHeight();
    }
}
