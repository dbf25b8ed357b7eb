/*
 * Holds mutable per-gesture state for an edge drag that can end in dismiss. width, touchSlop,
 * requiredDistance and onEdgeDown are supplied as pointer-binding functions, and dismiss is the
 * final action. restart puts the tracking fields back to the values the constructor sets, so one
 * instance can be reused across gestures.
 */
package app.garravan.reverb;

import kotlin.jvm.functions.Function0;

public final class NativeLibraryEdgeDismiss {
    public float accumulated;
    public float downward;
    public boolean firstMain;
    public final Function0<?> dismiss;
    public final Function0<?> onEdgeDown;
    public long pointer;
    public final Function0<Float> requiredDistance;
    public boolean reservesScroll;
    public State state;
    public final Function0<Float> touchSlop;
    public Long verifyFinal;
    public final Function0<Float> width;
    public float threshold;

    public NativeLibraryEdgeDismiss(Function0<Float> width, Function0<Float> touchSlop, Function0<Float> requiredDistance, Function0<?> onEdgeDown, Function0<?> dismiss) {
        this.width = width;
        this.touchSlop = touchSlop;
        this.requiredDistance = requiredDistance;
        this.onEdgeDown = onEdgeDown;
        this.dismiss = dismiss;
        this.state = State.DOWN;
        // restart writes the same Long.MIN_VALUE back, so a fresh instance and a restarted one
        // start out alike.
        this.pointer = Long.MIN_VALUE;
    }

    public final void restart() {
        this.reservesScroll = false;
        this.state = State.DOWN;
        this.pointer = Long.MIN_VALUE;
        this.accumulated = 0.0f;
        this.downward = 0.0f;
        this.verifyFinal = null;
        // threshold is not cleared here and carries over into the next gesture.
        this.firstMain = false;
    }

    /** Where the edge-dismiss gesture stands: waiting for a down, past slop, dragging, or waiting for every pointer to lift. */
    public enum State {
        DOWN,
        SLOP,
        DRAG,
        WAIT_UP
    }
}
