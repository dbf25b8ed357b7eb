/*
 * Turns pointer events, delivered once per pass (INITIAL, MAIN, FINAL), into start, delta, and
 * stop or cancel calls on a NativeDragSink through a four-state machine. In DOWN, a press either
 * starts a drag at once or moves to SLOP. It starts at once only when startImmediately answers
 * true and the INITIAL pass consumed the press. SLOP adds movement to the shared NativeDragSlop
 * until the axis threshold is crossed, and moves to PICKUP when another handler consumes the
 * change; PICKUP returns to SLOP after an unconsumed FINAL pass. While DRAGGING, deltas feed
 * NativeDragVelocity, shifted by the node's own screen movement, and release sends a fling
 * velocity limited by maximumVelocity.
 */
package app.garravan.reverb;

import java.util.ArrayList;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.geometry.Offset;
import garravan.ui.input.pointer.util.VelocityTracker;
import garravan.ui.unit.Velocity;
import garravan.ui.unit.VelocityKt;

public final class NativeDragPointerRouter {
    /**
     * Invoked on every slop check rather than cached, so a new value applies from the next move.
     */
    public final Function0 touchSlop;
    /**
     * Used as the limit on both axes at release; a value that is not above zero makes the release
     * throw IllegalArgumentException.
     */
    public final Function0 maximumVelocity;
    /**
     * Consulted only when awaitSlop is null, so at most once per gesture until moveToDown clears
     * the cached answer.
     */
    public final Function0 startImmediately;
    public final NativeDragSink sink;
    /**
     * May be null, in which case the parent-interest check in SLOP is skipped.
     */
    public final Function1 parentInterested;
    /**
     * Asked with the post-slop delta before a drag starts; null lets every drag start.
     */
    public final Function1 canStart;
    public NativeDragPointerRouter$State state;
    /**
     * Long.MAX_VALUE until the first press; SLOP and DRAGGING look the tracked pointer up by this
     * id.
     */
    public long pointerId;
    public final NativeDragSlop slop;
    /**
     * Total screen movement of the node since start, added to every position given to the velocity
     * tracker.
     */
    public long nodeOffset;
    public long previousNodeOrigin;
    public NativeDragVelocity velocity;
    /**
     * True from sink.start until stop or cancel; reset uses it to cancel only a drag the sink has
     * seen start.
     */
    public boolean hasStarted;
    public boolean enabled;
    /**
     * Null means this gesture has not yet decided between waiting for slop and starting
     * immediately.
     */
    public Boolean awaitSlop;
    /**
     * Set only when the INITIAL pass consumed the press; the MAIN pass starts an immediate drag
     * only if it is set.
     */
    public boolean consumedInitial;
    /**
     * Press that began slop tracking; its position anchors the PICKUP recount, and it is the first
     * velocity sample at start.
     */
    public NativeDragPointerChange initialDown;
    /**
     * True when MAIN deferred the start decision; the FINAL pass then checks whether another
     * handler consumed the change.
     */
    public boolean verifyFinal;

    public NativeDragPointerRouter(NativeDragAxis axis, Function0 touchSlop, Function0 maximumVelocity, Function0 startImmediately, NativeDragSink sink, Function1 parentInterested) {
        this(axis, touchSlop, maximumVelocity, startImmediately, sink, parentInterested, null);
    }

    public NativeDragPointerRouter(NativeDragAxis axis, Function0 touchSlop, Function0 maximumVelocity, Function0 startImmediately, NativeDragSink sink, Function1 parentInterested, Function1 canStart) {
        this.canStart = canStart;
        this.touchSlop = touchSlop;
        this.maximumVelocity = maximumVelocity;
        this.startImmediately = startImmediately;
        this.sink = sink;
        this.parentInterested = parentInterested;
        this.state = NativeDragPointerRouter$State.DOWN;
        this.pointerId = Long.MAX_VALUE;
        this.slop = new NativeDragSlop(axis);
        this.nodeOffset = 0L;
        // Packed offset with both coordinates NaN: no node origin seen yet.
        this.previousNodeOrigin = 9205357640488583168L;
        this.enabled = true;
    }

    /**
     * Must be called for every pass of every event. When disabled, all events are ignored without
     * changing state.
     */
    public final void dispatch(NativeDragPointerEvent event, NativePointerPass pass) {
        ArrayList changes = event.changes;
        if (!this.enabled) {
            return;
        }
        switch (this.state) {
        case DOWN:
            if (!event.isDown()) {
                return;
            }
            NativeDragPointerChange initialChange = (NativeDragPointerChange) CollectionsKt.first(changes);
            Boolean awaitLocal = this.awaitSlop;
            // Example: awaitSlop null and startImmediately returning true gives waitForSlop false,
            // so the INITIAL pass consumes the press and MAIN starts the drag.
            boolean waitForSlop = awaitLocal == null ? !((Boolean) this.startImmediately.invoke()).booleanValue() : awaitLocal.booleanValue();
            this.awaitSlop = waitForSlop;
            // Consuming during INITIAL claims the press before other handlers see it in their MAIN
            // pass.
            if (pass == NativePointerPass.INITIAL && !waitForSlop) {
                initialChange.consume();
                this.consumedInitial = true;
            }
            if (pass == NativePointerPass.MAIN) {
                if (waitForSlop) {
                    long id = initialChange.id;
                    this.state = NativeDragPointerRouter$State.SLOP;
                    this.initialDown = initialChange;
                    this.pointerId = id;
                    // A new gesture measures slop from zero.
                    this.slop.total = 0L;
                    this.verifyFinal = false;
                    return;
                }
                if (this.consumedInitial) {
                    // With a zero delta the sink starts at the press position and then gets a zero
                    // delta.
                    this.start_qdxuOJg(initialChange, initialChange, 0L, event);
                    this.delta_VPUi_E4(initialChange, 0L, event);
                    this.state = NativeDragPointerRouter$State.DRAGGING;
                    this.pointerId = initialChange.id;
                }
            }
            break;
        case SLOP:
            // SLOP reacts only in MAIN and FINAL.
            if (pass == NativePointerPass.INITIAL) {
                return;
            }
            NativeDragPointerChange change = null;
            for (Object element : changes) {
                NativeDragPointerChange candidate = (NativeDragPointerChange) element;
                if (candidate.id == this.pointerId) {
                    change = candidate;
                    break;
                }
            }
            if (change == null) {
                // The tracked pointer is gone; follow any pointer that is still pressed.
                for (Object element : changes) {
                    NativeDragPointerChange candidate = (NativeDragPointerChange) element;
                    if (candidate.pressed) {
                        change = candidate;
                        break;
                    }
                }
                if (change == null) {
                    this.moveToDown();
                    return;
                }
                this.pointerId = change.id;
            }
            NativePointerConsumption consumption = change.consumption;
            if (pass == NativePointerPass.MAIN) {
                // Another handler took the change in MAIN, so this router yields to PICKUP and
                // forgets its slop progress.
                if (consumption.consumed) {
                    this.state = NativeDragPointerRouter$State.PICKUP;
                    this.slop.total = 0L;
                } else if (change.getChangedToUp()) {
                    NativeDragPointerChange nextDown = null;
                    for (Object element : changes) {
                        NativeDragPointerChange candidate = (NativeDragPointerChange) element;
                        if (candidate.pressed) {
                            nextDown = candidate;
                            break;
                        }
                    }
                    if (nextDown == null) {
                        this.moveToDown();
                    } else {
                        this.pointerId = nextDown.id;
                    }
                } else {
                    // For change type 2 the slop is divided by 144; other types use it as is.
                    float touchSlop = ((Number) this.touchSlop.invoke()).floatValue() / (change.type == 2 ? 144.0f : 1.0f);
                    // Commit is true, so the delta joins the total even when the start is deferred
                    // below. Example, horizontal axis with slop 8: total (5,1) plus delta (4,0)
                    // gives (9,1); 9 ≥ 8, so the leftover is (1,1).
                    long slopDelta = this.slop.postSlop_51dwZZs(change.getDelta_d4jUCHQ(), touchSlop, true);
                    // Masking the sign bits makes any NaN-packed result count as unspecified.
                    boolean thresholdExceeded = (0x7fffffff7fffffffL & slopDelta) != 9205357640488583168L;
                    // Below slop, when this axis is not interested but the parent is, or when
                    // canStart refuses the delta, the drag is deferred and FINAL rechecks
                    // consumption.
                    if (!thresholdExceeded || !this.interested(change) && this.parentInterested != null && ((Boolean) this.parentInterested.invoke(change)).booleanValue()
                            || this.canStart != null && !((Boolean) this.canStart.invoke(new Offset(slopDelta))).booleanValue()) {
                        this.verifyFinal = true;
                    } else {
                        // Consuming the move claims the gesture. initialDown is set on every path
                        // into SLOP, so the null check guards only an invariant.
                        change.consume();
                        NativeDragPointerChange downChange = this.initialDown;
                        if (downChange == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        // The sink starts where the slop was crossed: a position x of 109 with
                        // leftover 1 starts at 108, then gets the leftover as the first delta.
                        this.start_qdxuOJg(downChange, change, slopDelta, event);
                        this.delta_VPUi_E4(change, slopDelta, event);
                        this.state = NativeDragPointerRouter$State.DRAGGING;
                        this.pointerId = change.id;
                    }
                }
            }
            // If a later handler consumed the change after this router deferred, yield to PICKUP;
            // otherwise clear the flag and keep waiting.
            if (pass == NativePointerPass.FINAL && this.verifyFinal) {
                if (consumption.consumed) {
                    this.state = NativeDragPointerRouter$State.PICKUP;
                    this.slop.total = 0L;
                } else {
                    this.verifyFinal = false;
                }
            }
            break;
        case PICKUP:
            // PICKUP acts only in FINAL, after every other handler has had its chance to consume.
            if (pass == NativePointerPass.FINAL) {
                boolean changesHasDownChange = false;
                for (Object element : changes) {
                    if (((NativeDragPointerChange) element).pressed) {
                        changesHasDownChange = true;
                        break;
                    }
                }
                if (changesHasDownChange) {
                    for (Object element : changes) {
                        // Any consumed change keeps the router in PICKUP for another event.
                        if (((NativeDragPointerChange) element).consumption.consumed) {
                            return;
                        }
                    }
                    NativeDragPointerChange initialDown = this.initialDown;
                    if (initialDown == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    long pointerId = this.pointerId;
                    // Slop restarts as the displacement of the first change from the original
                    // press, so movement made during pickup still counts toward the threshold.
                    long total = Offset.minus_hQBYu9c(((NativeDragPointerChange) CollectionsKt.first(changes)).position, initialDown.position);
                    this.state = NativeDragPointerRouter$State.SLOP;
                    this.initialDown = initialDown;
                    this.pointerId = pointerId;
                    this.slop.total = total;
                    this.verifyFinal = false;
                    return;
                }
                // No pointer is pressed, so the gesture is over without a drag.
                this.moveToDown();
            }
            break;
        case DRAGGING:
            // DRAGGING acts only in MAIN; an event without the tracked pointer is ignored.
            if (pass != NativePointerPass.MAIN) {
                return;
            }
            NativeDragPointerChange dragged = null;
            for (Object element : changes) {
                NativeDragPointerChange candidate = (NativeDragPointerChange) element;
                if (candidate.id == this.pointerId) {
                    dragged = candidate;
                    break;
                }
            }
            if (dragged == null) {
                return;
            }
            NativePointerConsumption dragConsumption = dragged.consumption;
            if (dragged.getChangedToUp()) {
                NativeDragPointerChange remaining = null;
                for (Object element : changes) {
                    NativeDragPointerChange candidate = (NativeDragPointerChange) element;
                    if (candidate.pressed) {
                        remaining = candidate;
                        break;
                    }
                }
                // Another finger is still down, so the drag continues with it and nothing is sent
                // to the sink.
                if (remaining != null) {
                    this.pointerId = remaining.id;
                    return;
                }
                // An unconsumed release flings with a computed velocity; a release consumed by
                // someone else cancels.
                if (!dragConsumption.consumed) {
                    NativeDragVelocity dragVelocity = this.velocity;
                    if (dragVelocity == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    // Adding the up change records no position, but clears the samples when the
                    // release comes more than 40 ms after the last sample.
                    dragVelocity.add_gntWn2w(dragged, this.nodeOffset);
                    float maximum = ((Number) this.maximumVelocity.invoke()).floatValue();
                    VelocityTracker tracker = dragVelocity.tracker;
                    long limit = VelocityKt.Velocity(maximum, maximum);
                    // Both components equal maximum, so this rejects a maximum of zero, a negative
                    // maximum, or NaN.
                    if (!(Velocity.getX_impl(limit) > 0.0f) || !(Velocity.getY_impl(limit) > 0.0f)) {
                        throw new IllegalArgumentException("maximumVelocity must be positive: ".concat(Velocity.toString_impl(limit)));
                    }
                    long rawVelocity = VelocityKt.Velocity(tracker.x.calculateVelocity(Velocity.getX_impl(limit)),
                            tracker.y.calculateVelocity(Velocity.getY_impl(limit)));
                    // A NaN component from the tracker is sent as 0.
                    long releaseVelocity = VelocityKt.Velocity(Float.isNaN(Velocity.getX_impl(rawVelocity)) ? 0.0f : Velocity.getX_impl(rawVelocity),
                            Float.isNaN(Velocity.getY_impl(rawVelocity)) ? 0.0f : Velocity.getY_impl(rawVelocity));
                    // Clears samples so the next drag, which reuses this object, starts fresh.
                    dragVelocity.reset();
                    this.sink.stop(new Velocity(releaseVelocity));
                } else {
                    this.sink.cancel();
                }
                this.hasStarted = false;
                this.moveToDown();
                return;
            }
            // A consumed move cancels the sink and ends the drag.
            if (dragConsumption.consumed) {
                this.sink.cancel();
                this.hasStarted = false;
                this.moveToDown();
                return;
            }
            long dragDelta = dragged.getDelta_d4jUCHQ();
            // Squared length of the delta; a zero-length move is neither forwarded nor consumed.
            float dLength = Math.abs(Float.intBitsToFloat((int)(dragDelta >> 32))) * Math.abs(Float.intBitsToFloat((int)(dragDelta >> 32))) + Math.abs(Float.intBitsToFloat((int)(dragDelta & -1L))) * Math.abs(Float.intBitsToFloat((int)(dragDelta & -1L)));
            if (dLength != 0.0F) {
                this.delta_VPUi_E4(dragged, dragged.getDelta_d4jUCHQ(), event);
                // Consumed after forwarding, so later handlers see the move as taken.
                dragged.consume();
                return;
            }
            break;
        default:
            throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Records the change in the velocity tracker, shifted by the node's movement, then forwards
     * the delta to the sink. Velocity must exist, which start ensures; after reset it is null
     * until the next start.
     */
    public final void delta_VPUi_E4(NativeDragPointerChange change, long dragDelta, NativeDragPointerEvent event) {
        // Track how far the node itself moved on screen so velocity stays in screen space.
        if (!Offset.equals_impl0(this.previousNodeOrigin, 9205357640488583168L) && !Offset.equals_impl0(this.previousNodeOrigin, event.nodeOriginOnScreen)) {
            this.nodeOffset = Offset.plus_hQBYu9c(this.nodeOffset, Offset.minus_hQBYu9c(event.nodeOriginOnScreen, this.previousNodeOrigin));
        }
        // Stored so the next call measures only the node's movement since this event.
        this.previousNodeOrigin = event.nodeOriginOnScreen;
        NativeDragVelocity nativeDragVelocity = this.velocity;
        if (nativeDragVelocity != null) {
            nativeDragVelocity.add_gntWn2w(change, this.nodeOffset);
            this.sink.delta(new Offset(dragDelta));
        } else {
            throw new IllegalStateException("Required value was null.");
        }
    }

    /**
     * Creates the velocity tracker on first use and seeds it with the press at zero offset.
     * Because the press is a down change, earlier samples are cleared. It also makes the current
     * node origin the baseline before notifying the sink.
     */
    public final void start_qdxuOJg(NativeDragPointerChange initialDown, NativeDragPointerChange currentChange, long dragDelta, NativeDragPointerEvent event) {
        NativeDragVelocity nativeDragVelocity = this.velocity;
        if (nativeDragVelocity == null) {
            NativeDragVelocity nativeDragVelocity2 = new NativeDragVelocity();
            nativeDragVelocity = nativeDragVelocity2;
            this.velocity = nativeDragVelocity2;
        }
        nativeDragVelocity.add_gntWn2w(initialDown, 0L);
        this.nodeOffset = 0L;
        this.previousNodeOrigin = event.nodeOriginOnScreen;
        this.hasStarted = true;
        // Start position is the current position minus the part of the movement sent as the first
        // delta: (109,1) minus (1,1) gives (108,0).
        long startOffset = Offset.minus_hQBYu9c(currentChange.position, dragDelta);
        this.sink.start(new Offset(startOffset));
    }

    /**
     * Changes only state and per-gesture flags; sink notification and velocity are left to
     * callers. Clearing awaitSlop makes the next press ask startImmediately again.
     */
    public final void moveToDown() {
        this.state = NativeDragPointerRouter$State.DOWN;
        this.awaitSlop = null;
        this.consumedInitial = false;
    }

    /**
     * Setting the same value does nothing; a change resets, so disabling mid-drag cancels it.
     */
    public final void setEnabled(boolean value) {
        if (this.enabled == value) {
            return;
        }
        this.enabled = value;
        this.reset();
    }

    /**
     * Cancels only a drag the sink saw start. Dropping velocity means the next start creates a new
     * tracker.
     */
    public final void reset() {
        this.moveToDown();
        if (this.hasStarted) {
            this.sink.cancel();
        }
        this.velocity = null;
        this.hasStarted = false;
    }

    /**
     * Decides whether movement runs along this router's axis, using a preview that leaves the slop
     * total unchanged. A consumed change counts as zero movement. Below slop the answer is false.
     */
    public final boolean interested(NativeDragPointerChange change) {
        if (change.getChangedToDown()) {
            return this.enabled;
        }
        if (change.getChangedToUp()) {
            return false;
        }
        long delta = change.consumption.consumed ? 0L : change.getDelta_d4jUCHQ();
        float threshold = ((Number) this.touchSlop.invoke()).floatValue();
        long exceeded = this.slop.postSlop_51dwZZs(delta, threshold, false);
        if (Offset.equals_impl0(exceeded, 9205357640488583168L)) {
            return false;
        }
        long total = Offset.plus_hQBYu9c(this.slop.total, delta);
        // Angle of the accumulated movement from the horizontal axis, in degrees.
        double angle = (float) Math.atan2(Math.abs(Float.intBitsToFloat((int) (total & 0xffffffffL))),
                Math.abs(Float.intBitsToFloat((int) (total >> 32)))) * 180.0f / Math.PI;
        // Example: total (10,4) gives about 21.8°, so a horizontal router is interested and a
        // vertical one is not; exactly 30° interests neither.
        return this.slop.axis == NativeDragAxis.HORIZONTAL ? angle < 30.0 : angle > 30.0;
    }
}
