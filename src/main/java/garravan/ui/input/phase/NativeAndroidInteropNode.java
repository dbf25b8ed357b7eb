/*
 * Wraps an Android view as a pointer node. bindMotion stores the root MotionEvent, the transform
 * and the pointer mask, and localMotion builds a local-coordinate copy from them on first use and
 * caches it. dispatch hands each pass to a RenameUiCallbackGate whose callbacks refer back to this
 * node. The constructor registers a request lease with the shared NativeAndroidInteropRequests.
 * close, dispatch and cancel share closed, cancelling and currentEvent so that release is put off
 * until the outermost dispatch or cancel finishes.
 */
package garravan.ui.input.phase;

import app.garravan.reverb.NativePointerPass;

public final class NativeAndroidInteropNode implements NativeViewPhasePointerNode, java.lang.AutoCloseable {
    public final android.view.View view;
    /**
     * Registration installed into the shared requests; release closes it.
     */
    public final app.garravan.reverb.nativeui.ReverbPermissionDeniedDialog requestLease;
    /**
     * Gate holding the three callbacks and the dispatch state that cancel and release reset.
     */
    public final app.garravan.reverb.RenameUiCallbackGate state;
    /**
     * Set by close; afterwards dispatch and cancel return at once and getAttached reports false.
     */
    public boolean closed;
    /**
     * True while cancel runs; close checks it to put off release.
     */
    public boolean cancelling;
    /**
     * Set by bindMotion; localMotion reads it together with transform and pointerMask.
     */
    public android.view.MotionEvent rootEvent;
    public garravan.ui.input.phase.NativePointerCoordinates transform;
    public int pointerMask;
    /**
     * Cached local event, recycled and cleared by every bindMotion.
     */
    public android.view.MotionEvent localEvent;
    /**
     * Parent event of the dispatch in progress, null when none; nested dispatches save and restore
     * it.
     */
    public app.garravan.reverb.NativeDragPointerEvent currentEvent;
    public boolean deliveredTerminal;
    
    public NativeAndroidInteropNode(final android.view.View view, final garravan.ui.input.NativeAndroidInteropRequests requests, final kotlin.jvm.functions.Function1 pointerSlop) {
        this.view = view;
        // Bound reference naming dispatchLocal on this node, installed as the gate's onRenamed
        // callback.
        final garravan.ui.components.RequestValueReference onRenamed = new garravan.ui.components.RequestValueReference(1, this, NativeAndroidInteropNode.class, "dispatchLocal", "dispatchLocal(Z)Z", 0, (byte)6);
        // Reference to dispatchEmptyCancel; cancel and release invoke it when the gate is caught
        // DISPATCHING.
        final garravan.ui.reverb.PublishDividerRef onRejected = new garravan.ui.reverb.PublishDividerRef(0, this, NativeAndroidInteropNode.class, "dispatchEmptyCancel", "dispatchEmptyCancel()V", 0, (byte)10);
        // Pairs this node with the pointerSlop function as the gate's onUncertain callback: the
        // current event's movement consumption follows the blocked flag, which is then passed on.
        final kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> onUncertain = blocked -> {
            this.currentEvent.dispatchState.suppressMovementConsumption = blocked;
            pointerSlop.invoke(blocked);
            return kotlin.Unit.INSTANCE;
        };
        final app.garravan.reverb.RenameUiCallbackGate gate = new app.garravan.reverb.RenameUiCallbackGate();
        gate.onRenamed = onRenamed;
        gate.onRejected = onRejected;
        gate.onUncertain = onUncertain;
        // A new gate starts UNKNOWN, the same state cancel and release return it to.
        gate.onHiddenTerminal = garravan.ui.input.phase.NativeAndroidInteropDispatch.State.UNKNOWN;
        this.state = gate;
        // Overwrites whatever another node had registered, so the shared requests now forward to
        // this node's lambda; the same object is kept for release to close.
        this.requestLease = requests.registration = new app.garravan.reverb.nativeui.ReverbPermissionDeniedDialog(requests, new garravan.ui.common.MergedLambda0(this, (byte)24));
    }
    
    @Override()
    public void cancel() {
        // A cancel started again while one is running returns at once, as does any cancel after
        // close.
        if ((this.closed || this.cancelling)) {
            return;
        }
        this.cancelling = true;
        try {
            // Cancel a dispatch that is still running, then reset the gate.
            final app.garravan.reverb.RenameUiCallbackGate gate = this.state;
            try {
                // Only a gate caught mid-dispatch gets the cancel callback; the finally resets it
                // even if that callback throws.
                if ((garravan.ui.input.phase.NativeAndroidInteropDispatch.State)gate.onHiddenTerminal == garravan.ui.input.phase.NativeAndroidInteropDispatch.State.DISPATCHING) {
                    ((garravan.ui.reverb.PublishDividerRef)gate.onRejected).invoke();
                }
            } finally {
                gate.onHiddenTerminal = garravan.ui.input.phase.NativeAndroidInteropDispatch.State.UNKNOWN;
                gate.attached = false;
                gate.isVisibleCallback = null;
            }
        } finally {
            this.cancelling = false;
            // A close made during this cancel was put off; finish it here unless a dispatch is
            // still running, which then releases instead.
            if ((this.closed && (this.currentEvent == null))) {
                this.release();
            }
        }
    }
    
    /**
     * Dispatch one pass, restoring the previous event afterwards.
     */
    @Override()
    public void dispatch(final app.garravan.reverb.NativeDragPointerEvent parentEvent, final NativePointerPass pass) {
        if (this.closed) {
            return;
        }
        // restore is null only for the outermost dispatch, so only that one can finish a pending
        // release.
        final app.garravan.reverb.NativeDragPointerEvent restore = this.currentEvent;
        this.currentEvent = parentEvent;
        try {
            // The last argument is true when the local motion's masked action is 0, ACTION_DOWN.
            this.state.dispatch(parentEvent, pass, java.lang.Integer.valueOf(this.localMotion().getActionMasked()).intValue() == 0);
        } finally {
            this.currentEvent = restore;
            // A close made during the dispatch was put off; the outermost dispatch releases here.
            if ((this.closed && (restore == null))) {
                this.release();
            }
        }
    }
    
    /**
     * Release is deferred while a dispatch or cancel is still running.
     */
    @Override()
    public void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        // Release at once only when no dispatch or cancel is running; otherwise the running one
        // releases in its finally block.
        if ((this.currentEvent == null && (!this.cancelling))) {
            this.release();
        }
    }
    
    @Override()
    public boolean getAttached() {
        // A closed node reports detached even while its view is still in a window.
        return (!this.closed && this.view.isAttachedToWindow());
    }
    
    @Override()
    public boolean getShareWithSiblings() {
        return true;
    }
    
    @Override()
    public android.view.View getView() {
        return this.view;
    }
    
    @Override()
    public void bindMotion(final android.view.MotionEvent rootEvent, final garravan.ui.input.phase.NativePointerCoordinates transform, final int pointerMask) {
        // The cached local event came from the previous root event, so it is recycled before the
        // new inputs are stored; release passes nulls and 0 to drop the binding.
        final android.view.MotionEvent event = this.localEvent;
        if (event != null) {
            event.recycle();
            this.localEvent = null;
        }
        this.rootEvent = rootEvent;
        this.transform = transform;
        this.pointerMask = pointerMask;
    }
    
    /**
     * Resets the gate, closes the request lease and drops the bound motion.
     */
    public final void release() {
        try {
            // Same gate reset as cancel, for a node being released.
            final app.garravan.reverb.RenameUiCallbackGate gate = this.state;
            try {
                if ((garravan.ui.input.phase.NativeAndroidInteropDispatch.State)gate.onHiddenTerminal == garravan.ui.input.phase.NativeAndroidInteropDispatch.State.DISPATCHING) {
                    ((garravan.ui.reverb.PublishDividerRef)gate.onRejected).invoke();
                }
            } finally {
                gate.onHiddenTerminal = garravan.ui.input.phase.NativeAndroidInteropDispatch.State.UNKNOWN;
                gate.attached = false;
                gate.isVisibleCallback = null;
            }
        } finally {
            // Kept in the outer finally so the lease closes and the motion is dropped even if the
            // gate reset throws.
            this.requestLease.close();
            this.bindMotion(null, null, 0);
        }
    }
    
    /**
     * Sends the view a pointerless ACTION_CANCEL of unknown source at the current uptime; the event
     * is recycled even if the view throws.
     */
    public final void dispatchEmptyCancel() {
        final long time = android.os.SystemClock.uptimeMillis();
        final android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        event.setSource(android.view.InputDevice.SOURCE_UNKNOWN);
        try {
            this.view.dispatchTouchEvent(event);
        } finally {
            event.recycle();
        }
    }

    /**
     * Returns the cached local event or builds it: the root event is subset by pointerMask and
     * mapped by rootToLocal, and the result stays cached until the next bindMotion.
     */
    public final android.view.MotionEvent localMotion() {
        android.view.MotionEvent motion = this.localEvent;
        if (motion == null) {
            final android.view.MotionEvent source = this.rootEvent;
            // With no root event bound, the helper gets the required-value message and null is
            // returned.
            if (source == null) {
                androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Required value was null.");
                return null;
            }
            final android.view.MotionEvent subset = garravan.ui.input.phase.NativePointerHitTestKt.nativePointerSubset(source, this.pointerMask);
            final garravan.ui.input.phase.NativePointerCoordinates coordinates = this.transform;
            if (coordinates == null) {
                androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Required value was null.");
                return null;
            }
            subset.transform(coordinates.rootToLocal);
            this.localEvent = subset;
            motion = subset;
        }
        return motion;
    }
}
