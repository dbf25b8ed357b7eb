/*
 * Turns a stream of pointer events into a drag along one axis, using a four-phase machine held in
 * state. dispatch is called once per pointer pass. INITIAL is ignored and FINAL only settles
 * pending checks. Every other pass moves the machine from DOWN (take a fresh down) to SLOP (sum
 * movement until the slop is crossed) to DRAG (report and consume deltas) to WAIT_UP (ignore input
 * until the pointers lift). pointerId, accumulated, threshold and verifyFinal carry over between
 * passes, and restart returns the machine to DOWN.
 */
package garravan.ui.common;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import app.garravan.reverb.FlacEncoderFinalizer;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.geometry.Offset;
import app.garravan.reverb.NativeDragAxis;
import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;
import app.garravan.reverb.NativePointerPass;

/** Axis-locked drag: waits for the touch slop on one axis, then reports drag deltas until release or cancel. */
public final class NativeVerticalDrag {
    public final NativeDragAxis axis;
    public final Function0<Float> touchSlop;
    public final Function1<Offset, Unit> onStart;
    public final Function1<Float, Unit> onDelta;
    public final Function0<Unit> onEnd;
    public final Function0<Unit> onCancel;

    public NativeAxisDrag$State state;
    /**
     * Tracked pointer id; Long.MIN_VALUE means no pointer is tracked.
     */
    public long pointerId;
    /**
     * Signed sum of axis movement while in SLOP, reset on each new down.
     */
    public float accumulated;
    /**
     * Distance the accumulated movement must reach before dragging starts; set on each DOWN and
     * left unchanged by restart.
     */
    public float threshold;
    // Pointer whose consumption is checked again on the final pass while still within the slop.
    public Long verifyFinal;

    public NativeVerticalDrag(NativeDragAxis axis, Function0<Float> touchSlop, Function1<Offset, Unit> onStart,
                              Function1<Float, Unit> onDelta, Function0<Unit> onEnd, Function0<Unit> onCancel) {
        this.axis = axis;
        this.touchSlop = touchSlop;
        this.onStart = onStart;
        this.onDelta = onDelta;
        this.onEnd = onEnd;
        this.onCancel = onCancel;
        state = NativeAxisDrag$State.DOWN;
        pointerId = Long.MIN_VALUE;
    }

    /**
     * HORIZONTAL takes the high 32 bits as x and any other axis takes the low 32 bits as y,
     * reading those bits as a float.
     */
    public final float axisDelta_szfHCVE(long packed) {
        // Packed offset: x in the high 32 bits, y in the low 32 bits.
        return Float.intBitsToFloat((int) (axis == NativeDragAxis.HORIZONTAL ? packed >> 32 : packed & 0xffffffffL));
    }

    public final void dispatch(NativeDragPointerEvent event, NativePointerPass pass) {
        ArrayList<NativeDragPointerChange> changes = event.changes;
        if (pass == NativePointerPass.INITIAL) return;
        // After a gesture ends or is dropped, input is ignored until one of two things happens.
        // Either a FINAL pass shows no pressed pointer, or a MAIN pass brings only fresh downs of
        // pointers other than the old one; the second case restarts and falls through so the same
        // event starts a new gesture.
        if (state == NativeAxisDrag$State.WAIT_UP) {
            boolean newGesture = false;
            if (pass == NativePointerPass.MAIN && !changes.isEmpty()) {
                newGesture = true;
                for (NativeDragPointerChange change : changes) {
                    if (!change.getChangedToDown() || change.id == pointerId) {
                        newGesture = false;
                        break;
                    }
                }
            }
            if (!newGesture) {
                if (pass == NativePointerPass.FINAL) {
                    // An empty change list on FINAL counts as every pointer released.
                    if (changes.isEmpty()) { restart(); return; }
                    for (NativeDragPointerChange change : changes) {
                        if (change.pressed) return;
                    }
                    restart();
                }
                return;
            }
            // Only fresh downs of other pointers: start over and handle them as a new gesture.
            restart();
        }

        // FINAL only checks the pointer that SLOP left in verifyFinal: if its consumption is now
        // closed, the drag is dropped without any callback. Clearing the field first means each
        // check runs once.
        if (pass == NativePointerPass.FINAL) {
            Long verified = verifyFinal;
            verifyFinal = null;
            if (verified == null) return;
            NativeDragPointerChange change = null;
            for (NativeDragPointerChange candidate : changes) {
                if (candidate.id == verified.longValue()) {
                    change = candidate;
                    break;
                }
            }
            if (change != null && change.consumption.consumed) {
                state = NativeAxisDrag$State.WAIT_UP;
            }
            return;
        }

        switch (state) {
            case DOWN: {
                // A gesture starts only when every change is a fresh down; the first of them
                // becomes the tracked pointer.
                if (changes.isEmpty()) return;
                for (NativeDragPointerChange change : changes) {
                    if (!change.getChangedToDown()) return;
                }
                NativeDragPointerChange first = changes.get(0);
                pointerId = first.id;
                accumulated = 0f;
                // Pointer type 2 gets the supplied slop divided by 144; every other type uses it
                // as given.
                threshold = first.type == 2
                        ? touchSlop.invoke() / 144.0F
                        : touchSlop.invoke();
                state = NativeAxisDrag$State.SLOP;
                return;
            }
            case SLOP: {
                NativeDragPointerChange change = null;
                for (NativeDragPointerChange candidate : changes) {
                    if (candidate.id == pointerId) { change = candidate; break; }
                }
                // Losing the tracked pointer, or finding its consumption closed, before the slop
                // is crossed ends the gesture silently because onStart has not run yet.
                if (change == null || change.consumption.consumed) { state = NativeAxisDrag$State.WAIT_UP; return; }
                // When the tracked pointer lifts, tracking moves to the first pointer still
                // pressed and the accumulated sum carries over.
                if (change.getChangedToUp()) {
                    NativeDragPointerChange alternate = null;
                    for (NativeDragPointerChange candidate : changes) {
                        if (candidate.pressed) { alternate = candidate; break; }
                    }
                    if (alternate == null) { state = NativeAxisDrag$State.WAIT_UP; return; }
                    pointerId = alternate.id;
                    return;
                }
                accumulated += axisDelta_szfHCVE(change.getDelta_d4jUCHQ());
                // Example: with threshold 8, axis deltas 3, 4, 5 give sums 3 and 7 (still waiting)
                // and then 12, which starts the drag.
                if (Math.abs(accumulated) < threshold) {
                    verifyFinal = change.id;
                    return;
                }
                // Only the part beyond the slop is reported first: a sum of 12 gives 12 - 8 = 4,
                // and -12 gives -12 + 8 = -4.
                float initialDelta = accumulated - Math.signum(accumulated) * threshold;
                change.consume();
                state = NativeAxisDrag$State.DRAG;
                onStart.invoke(new Offset(change.position));
                onDelta.invoke(initialDelta);
                return;
            }
            case DRAG: {
                NativeDragPointerChange change = null;
                for (NativeDragPointerChange candidate : changes) {
                    if (candidate.id == pointerId) { change = candidate; break; }
                }
                if (change == null) { state = NativeAxisDrag$State.WAIT_UP; onCancel.invoke(); return; }
                app.garravan.reverb.NativePointerConsumption consumption = change.consumption;
                // On release the drag passes to another pressed pointer if there is one. Otherwise
                // it ends with onCancel if the lifting change's consumption was closed, and with
                // onEnd if not.
                if (change.getChangedToUp()) {
                    NativeDragPointerChange alternate = null;
                    for (NativeDragPointerChange candidate : changes) {
                        if (candidate.pressed) { alternate = candidate; break; }
                    }
                    if (alternate != null) {
                        pointerId = alternate.id;
                        return;
                    }
                    state = NativeAxisDrag$State.WAIT_UP;
                    if (consumption.consumed) onCancel.invoke(); else onEnd.invoke();
                    return;
                }
                // Moves with no part on this axis are skipped before the consumption check, so
                // they neither cancel nor report.
                if (axisDelta_szfHCVE(change.getDelta_d4jUCHQ()) == 0f) return;
                if (consumption.consumed) {
                    state = NativeAxisDrag$State.WAIT_UP;
                    onCancel.invoke();
                    return;
                }
                onDelta.invoke(axisDelta_szfHCVE(change.getDelta_d4jUCHQ()));
                change.consume();
                return;
            }
            case WAIT_UP:
                return;
            default:
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
                return;
        }
    }

    /**
     * Forgets the tracked pointer, the sum and any pending final check, so the next fresh down
     * starts a clean gesture.
     */
    public final void restart() {
        state = NativeAxisDrag$State.DOWN;
        pointerId = Long.MIN_VALUE;
        accumulated = 0f;
        verifyFinal = null;
    }
}
