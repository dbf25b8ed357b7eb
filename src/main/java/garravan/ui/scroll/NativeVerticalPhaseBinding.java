/*
 * Connects a vertical viewport to the phase pointer pipeline by building a drag channel and a
 * vertical NativeDragPointerRouter whenever the viewport is attached to a window, and tearing both
 * down on detach or close. The constructor registers itself as the attach listener and runs the
 * attach step at once if the viewport is already attached, so a router exists whether the binding
 * is made before or after attachment. Pointer traffic reaches the viewport through the nodes list,
 * which puts observerNode ahead of dragNode. interested asks the current router and answers false
 * whenever no router exists.
 */
package garravan.ui.scroll;

import android.view.View;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import app.garravan.reverb.DurablePcmPinsUnaryLambda;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.garravan.reverb.NativeDragAxis;
import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerRouter;
import garravan.ui.input.phase.NativeViewPhasePointerNode;
import app.garravan.reverb.NativeVerticalDragChannel;

public final class NativeVerticalPhaseBinding implements View.OnAttachStateChangeListener, AutoCloseable {
    public final NativeVerticalViewport viewport;
    public final Function0 touchSlop;
    public final Function0 maximumVelocity;
    public final Function1 parentInterested;
    public Function1 canStartDrag;
    /**
     * channel and router are non-null only between attach and detach; they are created together in
     * onViewAttachedToWindow and cleared together in onViewDetachedFromWindow.
     */
    public NativeVerticalDragChannel channel;
    public NativeDragPointerRouter router;
    public final NativeViewPhasePointerNode dragNode;
    public final NativeVerticalPhaseBinding$observerNode$1 observerNode;
    public final List<NativeViewPhasePointerNode> nodes;

    public NativeVerticalPhaseBinding(NativeVerticalViewport viewport, Function0 touchSlop, Function0 maximumVelocity, Function1 parentInterested) {
        this.viewport = viewport;
        this.touchSlop = touchSlop;
        this.maximumVelocity = maximumVelocity;
        this.parentInterested = parentInterested;
        this.canStartDrag = new DurablePcmPinsUnaryLambda((byte) 28);
        // Hands each event to the router, which exists only while attached; cancel resets it.
        this.dragNode = new NativeViewPhasePointerNode() {
            @Override
            public void dispatch(app.garravan.reverb.NativeDragPointerEvent event, app.garravan.reverb.NativePointerPass pass) {
                NativeDragPointerRouter current = router;
                if (current != null) current.dispatch(event, pass);
            }

            @Override
            public void cancel() {
                NativeDragPointerRouter current = router;
                if (current != null) current.reset();
            }

            @Override
            public View getView() {
                return NativeVerticalPhaseBinding.this.viewport;
            }
        };
        this.observerNode = new NativeVerticalPhaseBinding$observerNode$1(this, (byte) 0);
        this.nodes = CollectionsKt.listOf(new NativeViewPhasePointerNode[]{observerNode, dragNode});
        viewport.addOnAttachStateChangeListener(this);
        if (viewport.isAttachedToWindow()) {
            onViewAttachedToWindow(viewport);
        }
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        NativeVerticalViewport nativeVerticalViewport = this.viewport;
        // The listener is removed first so that a later window detach does not repeat the
        // teardown; because the teardown null-checks both fields, close is harmless when the
        // viewport was never attached or was already detached.
        nativeVerticalViewport.removeOnAttachStateChangeListener(this);
        onViewDetachedFromWindow(nativeVerticalViewport);
    }

    public final boolean interested(NativeDragPointerChange nativeDragPointerChange) {
        NativeDragPointerRouter nativeDragPointerRouter = this.router;
        return nativeDragPointerRouter != null && nativeDragPointerRouter.interested(nativeDragPointerChange);
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        // A channel left from an earlier attach means detach never ran; instead of replacing it,
        // the method falls through to the "Check failed." call.
        if (this.channel == null) {
            NativeVerticalViewport nativeVerticalViewport = this.viewport;
            NativeVerticalDragChannel nativeVerticalDragChannel = new NativeVerticalDragChannel(nativeVerticalViewport.getOwner(), nativeVerticalViewport.getInputScope(), nativeVerticalViewport.getOnPointerDragCancelled$app());
            this.channel = nativeVerticalDragChannel;
            // The router gets this as its scroll-in-progress supplier; it reads true while the
            // owner's current mutator state is scrolling or its overscroll is in progress.
            NativeVerticalPhaseBinding$$ExternalSyntheticLambda0 scrollInProgress = new NativeVerticalPhaseBinding$$ExternalSyntheticLambda0(this, (byte) 0);
            // The router asks canStartDrag, read at each check, whether a drag may start.
            Function1 canStart = delta -> this.canStartDrag.invoke(delta);
            NativeDragAxis nativeDragAxis = NativeDragAxis.VERTICAL;
            NativeDragPointerRouter nativeDragPointerRouter = new NativeDragPointerRouter(nativeDragAxis, this.touchSlop, this.maximumVelocity, scrollInProgress, nativeVerticalDragChannel, this.parentInterested, canStart);
            // The enabled flag is sampled once from getInteractionEnabled at attach time and is
            // not refreshed afterwards by this class.
            nativeDragPointerRouter.setEnabled(nativeVerticalViewport.getInteractionEnabled());
            this.router = nativeDragPointerRouter;
            return;
        }
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Check failed.");
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        NativeVerticalDragChannel nativeVerticalDragChannel = this.channel;
        if (nativeVerticalDragChannel != null) {
            nativeVerticalDragChannel.close();
        }
        NativeDragPointerRouter nativeDragPointerRouter = this.router;
        if (nativeDragPointerRouter != null) {
            nativeDragPointerRouter.reset();
        }
        // Both fields are cleared so the next attach passes its null check and builds a fresh
        // channel and router.
        this.channel = null;
        this.router = null;
    }
}
