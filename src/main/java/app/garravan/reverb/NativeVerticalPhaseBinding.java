/*
 * Connects a vertical viewport to phased pointer dispatch through two nodes. The first node takes
 * the INITIAL pass and hands the overscroll a copy of the event with a subset of its pointers,
 * moved into viewport-local coordinates. The second node forwards every pass to a drag router. The
 * router and its drag channel exist only while the viewport is attached: attach builds both, and
 * detach or close closes the channel, resets the router and drops both. The first node needs
 * bindMotion before each dispatch.
 */
package app.garravan.reverb;

import android.view.MotionEvent;
import android.view.View;

import app.garravan.reverb.nativeui.NativeVerticalScrollOwner;
import app.garravan.reverb.nativeui.NativeVerticalScrollState;
import app.garravan.reverb.nativeui.NativeVerticalViewport;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import garravan.ui.input.phase.NativeViewPhasePointerNode;
import garravan.ui.input.phase.NativePointerCoordinates;

public final class NativeVerticalPhaseBinding implements View.OnAttachStateChangeListener, AutoCloseable {

    public final NativeVerticalViewport viewport;

    public final Function0<Float> touchSlop;

    public final Function0<Double> maximumVelocity;

    public final Function1<NativeDragAxis, Boolean> parentInterested;

    public NativeDragPointerRouter router;

    public NativeVerticalDragChannel channel;

    /**
     * A fixed two-element list: the overscroll feed first, then the drag router.
     */
    public final List<NativeViewPhasePointerNode> nodes;

    public NativeVerticalPhaseBinding(NativeVerticalViewport viewport, Function0<Float> touchSlop, Function0<Double> maximumVelocity, Function1<NativeDragAxis, Boolean> parentInterested) {
        NativeVerticalPhaseBinding this_ = this;
        this.viewport = viewport;
        this.touchSlop = touchSlop;
        this.maximumVelocity = maximumVelocity;
        this.parentInterested = parentInterested;
        this.nodes = CollectionsKt.listOf(new NativeViewPhasePointerNode[]{new NativeViewPhasePointerNode() {

            private MotionEvent rootEvent;

            private NativePointerCoordinates coordinates;

            private int pointerMask;

            // References stay until the next call; the mask is passed unchanged to
            // nativePointerSubset to choose which pointers the copy keeps.
            public void bindMotion(MotionEvent rootEvent, NativePointerCoordinates coordinates, int pointerMask) {
                this.rootEvent = rootEvent;
                this.coordinates = coordinates;
                this.pointerMask = pointerMask;
            }

            public void dispatch(NativeDragPointerEvent event, NativePointerPass pass) {
                // Only the INITIAL pass reaches overscroll, so each event is fed once whatever
                // passes follow.
                if (pass != NativePointerPass.INITIAL) return;
                if (this.rootEvent == null) {
                    throw new IllegalStateException(("Required value was null.").toString());
                }
                // The subset event is recycled in finally, even when a coordinates check, the
                // transform or the overscroll throws.
                MotionEvent pointer = NativeMotionEventSubsetKt.nativePointerSubset(this.rootEvent, this.pointerMask);
                try {
                    NativePointerCoordinates coordinates = this.coordinates;
                    if (coordinates == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    // Uses the cached rootToLocal matrix to move root coordinates into the
                    // viewport's local space.
                    pointer.transform(coordinates.getRootToLocal());
                    this_.viewport.getOverscroll().pointer(pointer);
                }
                finally {
                    pointer.recycle();
                }
            }

            // This node sends overscroll no cancel signal.
            public void cancel() {
            }

            public View getView() {
                return this_.viewport;
            }
        }, new NativeViewPhasePointerNode() {

            public void dispatch(NativeDragPointerEvent event, NativePointerPass pass) {
                NativeDragPointerRouter router = this_.router;
                if (router == null) return;
                // Enabled state is refreshed on every dispatch, so a change in interaction takes
                // effect without reattaching.
                router.setEnabled(this_.viewport.getInteractionEnabled());
                router.dispatch(event, pass);
            }

            // While detached there is no router, so a cancel does nothing.
            public void cancel() {
                NativeDragPointerRouter router = this_.router;
                if (router == null) return;
                router.reset();
            }

            public View getView() {
                return this_.viewport;
            }
        }});
        this_.viewport.addOnAttachStateChangeListener(this);
        // The listener hears only later attaches, so a viewport that is already attached is set up
        // directly.
        if (!this_.viewport.isAttachedToWindow()) return;
        this_.onViewAttachedToWindow(this_.viewport);
    }

    public boolean interested(NativeDragPointerChange change) {
        NativeDragPointerRouter it = this.router;
        // No router means the viewport is detached, so no change is claimed.
        if (it == null) return false;
        return it.interested(change);
    }

    public final void close() {
        // The listener is removed first so that no later detach callback runs the teardown again;
        // a second close finds nothing left to tear down.
        this.viewport.removeOnAttachStateChangeListener(this);
        this.onViewDetachedFromWindow(this.viewport);
    }

    public void onViewAttachedToWindow(View v) {
        boolean noChannel = this.channel == null;
        // Attaching again without a detach fails the check below.
        if (noChannel) {
            this.channel = new NativeVerticalDragChannel(this.viewport.getOwner(), this.viewport.getInputScope());
            // The router is built on the new channel, with a callback that is true while the
            // engine's scroll state or the overscroll is in progress.
            NativeDragPointerRouter newRouter = new NativeDragPointerRouter(NativeDragAxis.VERTICAL, this.touchSlop, this.maximumVelocity, () -> {
                NativeVerticalScrollOwner owner = this.viewport.getOwner();
                return ((NativeVerticalScrollState)owner.getEngine().getState()).isScrollInProgress() || owner.getOverscroll().isInProgress();
            }, this.channel, this.parentInterested);
            newRouter.setEnabled(this.viewport.getInteractionEnabled());
            this.router = newRouter;
            return;
        }
        String message = "Check failed.".toString();
        throw new IllegalStateException(message);
    }

    public void onViewDetachedFromWindow(View v) {
        // Closing and resetting before the fields are nulled means later passes cannot reach the
        // old router, and the next attach builds fresh ones.
        if (this.channel != null) {
            this.channel.close();
        }
        NativeDragPointerRouter oldRouter = this.router;
        if (oldRouter != null) {
            oldRouter.reset();
        }
        this.channel = null;
        this.router = null;
    }
}
