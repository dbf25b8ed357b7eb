/*
 * Holds mutable per-gesture state for an edge drag that can end in dismiss. width, touchSlop,
 * requiredDistance and onEdgeDown are supplied as pointer-binding functions, and dismiss is the
 * final action. restart puts the tracking fields back to the values the constructor sets, so one
 * instance can be reused across gestures.
 */
package app.garravan.reverb;

import app.garravan.reverb.nativeui.FunctionReferenceAdapter;
import app.garravan.reverb.nativeui.NativeLibraryPointerBindingFunction;

public final class NativeLibraryEdgeDismiss {
    public float accumulated;
    public float downward;
    public boolean firstMain;
    public final FunctionReferenceAdapter dismiss;
    public final NativeLibraryPointerBindingFunction onEdgeDown;
    public long pointer;
    public final NativeLibraryPointerBindingFunction requiredDistance;
    public boolean reservesScroll;
    public NativeLibraryEdgeDismiss$State state;
    public final NativeLibraryPointerBindingFunction touchSlop;
    public Long verifyFinal;
    public final NativeLibraryPointerBindingFunction width;
    public float threshold;

    public NativeLibraryEdgeDismiss(NativeLibraryPointerBindingFunction width, NativeLibraryPointerBindingFunction touchSlop, NativeLibraryPointerBindingFunction requiredDistance, NativeLibraryPointerBindingFunction onEdgeDown, FunctionReferenceAdapter dismiss) {
        this.width = width;
        this.touchSlop = touchSlop;
        this.requiredDistance = requiredDistance;
        this.onEdgeDown = onEdgeDown;
        this.dismiss = dismiss;
        this.state = NativeLibraryEdgeDismiss$State.DOWN;
        // restart writes the same Long.MIN_VALUE back, so a fresh instance and a restarted one
        // start out alike.
        this.pointer = Long.MIN_VALUE;
    }

    public final void restart() {
        this.reservesScroll = false;
        this.state = NativeLibraryEdgeDismiss$State.DOWN;
        this.pointer = Long.MIN_VALUE;
        this.accumulated = 0.0f;
        this.downward = 0.0f;
        this.verifyFinal = null;
        // threshold is not cleared here and carries over into the next gesture.
        this.firstMain = false;
    }
}
