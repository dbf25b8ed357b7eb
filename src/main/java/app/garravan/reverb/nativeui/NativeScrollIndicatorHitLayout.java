/*
 * Routes pointer hits on a recycler view's scroll indicator to that view's scroll indicator
 * pointer node, through one wrapper node that reports itself attached only while this layout is
 * placed. Placement needs four things at once: the layout is not retired, the admitted callback
 * agrees, and the viewport is attached, laid out and visible. A hit test passes only if the
 * caller's region check accepts the point and the viewport can start an indicator drag there.
 * While an indicator drag is already tracking a pointer, the hit test turns new pointers away.
 * retire() works one way only: it cancels the delegate once, and after that the wrapper's cancel
 * does nothing.
 */
package app.garravan.reverb.nativeui;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.geometry.Offset;
import app.garravan.reverb.NativeDragPointerEvent;
import garravan.ui.input.phase.NativePointerCoordinates;
import app.garravan.reverb.NativePointerPass;
import garravan.ui.input.phase.NativeViewPhasePointerNode;
import garravan.ui.input.phase.NativeViewPointerHitLayout;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;
import garravan.ui.scroll.NativeSourceRecyclerView;

/**
 * Hit layout that routes pointer input on a list's scroll indicator to the list's scroll
 * indicator pointer node.
 */
public final class NativeScrollIndicatorHitLayout implements NativeViewPointerHitLayout {
    public final NativeSourceRecyclerView viewport;
    public final NativeWindowPointerCoordinates geometry;
    public final Function1<Offset, Boolean> inHitRegion;
    public final Function0<Boolean> admitted;
    public final NativeViewPhasePointerNode delegate;
    public final List<NativeViewPhasePointerNode> nodes;
    /**
     * No child layouts, so this layout is always a leaf in hit order.
     */
    public final List<NativeViewPointerHitLayout> childrenInHitOrder = CollectionsKt.emptyList();
    /**
     * Set only by retire() and never cleared; it gates placement, the wrapper's cancel and the
     * active-drag check in withinLayerBounds.
     */
    public boolean retired;

    public NativeScrollIndicatorHitLayout(
            NativeSourceRecyclerView viewport,
            NativeWindowPointerCoordinates geometry,
            Function1<Offset, Boolean> inHitRegion,
            Function0<Boolean> admitted) {
        this.viewport = viewport;
        this.geometry = geometry;
        this.inHitRegion = inHitRegion;
        this.admitted = admitted;
        // Read once here, so every later call goes to the node the viewport returned at
        // construction.
        this.delegate = viewport.getScrollIndicatorPointerNode();
        // The single node wraps the delegate so that this layout's own state gates attachment and
        // cancellation; it never shares a pointer with sibling nodes.
        this.nodes = CollectionsKt.listOf(new NativeViewPhasePointerNode() {
            private final NativeViewPhasePointerNode delegate = NativeScrollIndicatorHitLayout.this.delegate;

            public boolean getAttached() {
                // Requires placement as well as the delegate's own attachment, so a retired,
                // hidden or unadmitted viewport drops out even while the delegate still reports
                // attached.
                return NativeScrollIndicatorHitLayout.this.getPlaced()
                        && NativeScrollIndicatorHitLayout.this.delegate.getAttached();
            }

            public boolean getShareWithSiblings() {
                return false;
            }

            public View getView() {
                return delegate.getView();
            }

            public void dispatch(
                    NativeDragPointerEvent event, NativePointerPass pass) {
                delegate.dispatch(event, pass);
            }

            public void bindMotion(
                    MotionEvent event, NativePointerCoordinates coordinates, int fallbackId) {
                delegate.bindMotion(event, coordinates, fallbackId);
            }

            public void cancel() {
                // retire() has already cancelled the delegate, so this skips a second cancel once
                // the layout is retired.
                if (!NativeScrollIndicatorHitLayout.this.retired) {
                    NativeScrollIndicatorHitLayout.this.delegate.cancel();
                }
            }
        });
    }

    /** {@inheritDoc} */
    public List<NativeViewPhasePointerNode> getNodes() { return nodes; }

    /** {@inheritDoc} */
    public List<NativeViewPointerHitLayout> getChildrenInHitOrder() { return childrenInHitOrder; }

    /** {@inheritDoc} */
    public boolean getPlaced() {
        // Each condition is read again on every call; because of short-circuiting, admitted is
        // invoked only while the layout is not retired.
        return !retired && admitted.invoke() && viewport.isAttachedToWindow()
                && viewport.isLaidOut() && viewport.getVisibility() == View.VISIBLE;
    }

    /** {@inheritDoc} */
    public long getSize_RTNFnO0() {
        // Width and height packed as float bits into one size value.
        float width = viewport.getWidth();
        float height = viewport.getHeight();
        // Example: a 200 by 50 viewport puts the bits of 200f in the high 32 bits and the bits of
        // 50f in the low 32. The mask stops sign extension of the low int from overwriting the
        // high half.
        return (long) Float.floatToRawIntBits(width) << 32 | Float.floatToRawIntBits(height) & 0xffffffffL;
    }

    /** {@inheritDoc} */
    public long getMinimumTouchTarget_RTNFnO0() { return 0L; }

    /** {@inheritDoc} */
    public long screenToLocal_hQBYu9c(long screen) {
        // Looks up the viewport's coordinates on each call, so the mapping follows wherever the
        // viewport currently sits.
        return geometry.coordinates(viewport).local_hQBYu9c(screen);
    }

    /** {@inheritDoc} */
    public boolean withinLayerBounds_szfHCVE(long position) {
        if (!retired) {
            // A scroll indicator drag already in progress keeps new pointers out.
            NativeSourceRecyclerView.ScrollIndicatorPointerNode indicatorNode = viewport.getIndicatorNode$app();
            // A pointerId other than Long.MIN_VALUE counts as a drag in progress, and that refuses
            // the hit. Once the layout is retired, this check is skipped.
            if (indicatorNode != null && indicatorNode.getPointerId() != Long.MIN_VALUE) {
                return false;
            }
        }
        // The position packs x in its high 32 bits and y in its low 32 bits, the same layout
        // getSize uses. The region check runs first and short-circuits the drag check.
        return inHitRegion.invoke(new Offset(position)).booleanValue()
                && viewport.canStartScrollIndicatorDrag(
                        Float.intBitsToFloat((int) (position >> 32)),
                        Float.intBitsToFloat((int) (position & 0xffffffffL)));
    }

    public void retire() {
        // Repeated calls return here, so the delegate is cancelled at most once.
        if (retired) return;
        retired = true;
        delegate.cancel();
    }
}
