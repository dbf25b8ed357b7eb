/*
 * Recognizes a tap on a sheet scrim and runs a callback. It starts when a MAIN pass brings only
 * fresh, unconsumed downs, which it consumes. It then waits for a MAIN pass in which every pointer
 * goes up unconsumed, and consumes that before invoking the action. While waiting, it gives up if
 * a pointer is consumed elsewhere or leaves the view's bounds, which are widened for small touch
 * targets. The two flags are shared between passes, and cancel() clears both.
 */
package garravan.ui.components;

import android.view.View;

import java.util.ArrayList;

import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;
import app.garravan.reverb.NativePointerPass;
import garravan.ui.input.phase.NativeViewPhasePointerNode;

public final class NativeSheetScrimTapNode implements NativeViewPhasePointerNode {
    public final SheetScrim view;
    public final kotlin.jvm.functions.Function0 density;
    public final kotlin.jvm.functions.Function0 action;
    /**
     * True from the accepted down until the tap fires, is abandoned, or cancel() is called.
     */
    public boolean waiting;
    /**
     * Set when this node consumes the down itself, so the later non-MAIN pass of that same event
     * does not mistake that consumption for another handler's and abandon the tap; every MAIN pass
     * clears it first.
     */
    public boolean ignoreFinalDown;

    public NativeSheetScrimTapNode(SheetScrim view, kotlin.jvm.functions.Function0 density, kotlin.jvm.functions.Function0 action) {
        this.view = view;
        this.density = density;
        this.action = action;
    }

    public final View getView() {
        return this.view;
    }

    public final void cancel() {
        this.waiting = false;
        this.ignoreFinalDown = false;
    }

    public final void dispatch(NativeDragPointerEvent event, NativePointerPass pass) {
        ArrayList changes = event.changes;
        // INITIAL passes and events with no changes leave the state untouched.
        if (pass == NativePointerPass.INITIAL || changes.isEmpty()) {
            return;
        }
        if (pass == NativePointerPass.MAIN) {
            this.ignoreFinalDown = false;
            if (!this.waiting) {
                // A tap starts only when every pointer has just gone down unconsumed.
                for (Object o : changes) {
                    NativeDragPointerChange change = (NativeDragPointerChange) o;
                    // A single pointer that is not a new down, or is already consumed, aborts
                    // without changing state, so a mixed event never starts a tap.
                    if (!change.getChangedToDown() || change.consumption.consumed) {
                        return;
                    }
                }
                for (Object o : changes) {
                    ((NativeDragPointerChange) o).consume();
                }
                this.waiting = true;
                this.ignoreFinalDown = true;
                return;
            }
            // Every change must be an unconsumed up transition; one moved, still-held or consumed
            // pointer means the gesture is treated as still pressed.
            boolean allUp = true;
            for (Object o : changes) {
                NativeDragPointerChange change = (NativeDragPointerChange) o;
                if (!change.getChangedToUp() || change.consumption.consumed) {
                    allUp = false;
                    break;
                }
            }
            if (!allUp) {
                // Still pressed: give up if a pointer got consumed or left the (slop-widened) bounds.
                for (Object o : changes) {
                    NativeDragPointerChange change = (NativeDragPointerChange) o;
                    if (!change.consumption.consumed) {
                        // The density value times 48 gives the minimum touch target in pixels.
                        float minTouchTarget = ((Number) this.density.invoke()).floatValue() * 48.0f;
                        long position = change.position;
                        View view = this.view;
                        float slopX = 0.0f;
                        float slopY = 0.0f;
                        // Touch pointers get the bounds widened up to a 48dp target.
                        if (change.type == 1) {
                            // Only the shortfall is split across both sides, e.g. density 2 gives
                            // a 96px target, and a 40px-wide view gets slopX = (96 - 40) * 0.5 =
                            // 28, accepting x from -28 to 68.
                            slopX = Math.max(0.0f, minTouchTarget - view.getWidth()) * 0.5f;
                            slopY = Math.max(0.0f, minTouchTarget - view.getHeight()) * 0.5f;
                        }
                        // The packed position keeps x's float bits in the high 32 bits and y's in
                        // the low 32 bits.
                        float x = Float.intBitsToFloat((int) (position >> 32));
                        float y = Float.intBitsToFloat((int) (position & 0xffffffffL));
                        if (!(x < -slopX) && !(x > view.getWidth() + slopX)
                                && !(y < -slopY) && !(y > view.getHeight() + slopY)) {
                            continue;
                        }
                    }
                    this.waiting = false;
                    return;
                }
                // Every pointer is unconsumed and inside the bounds, so the node keeps waiting.
                return;
            }
            // The ups are consumed so other nodes see them as handled, and waiting is cleared
            // before the callback runs.
            for (Object o : changes) {
                ((NativeDragPointerChange) o).consume();
            }
            this.waiting = false;
            this.action.invoke();
            return;
        }
        // Any pass other than INITIAL or MAIN abandons a pending tap if any change is consumed,
        // except right after this node consumed the down itself.
        if (this.waiting && !this.ignoreFinalDown) {
            for (Object o : changes) {
                if (((NativeDragPointerChange) o).consumption.consumed) {
                    this.waiting = false;
                    return;
                }
            }
        }
    }
}
