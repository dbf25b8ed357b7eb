/*
 * Recognizes a tap on a scrim view from pointer events and runs the given action when it
 * completes. The initial pass is ignored. The main pass starts a tap when every pointer has just
 * gone down unconsumed, and finishes it when every pointer lifts unconsumed. Any other pass drops
 * a pending tap if another handler consumed a change. The waiting and ignoreFinalDown flags carry
 * this state across events, and cancel clears both.
 */
package app.garravan.reverb.nativeui;

import android.view.View;

import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;
import app.garravan.reverb.NativePointerPass;
import garravan.ui.input.phase.NativeViewPhasePointerNode;

import java.util.ArrayList;

public final class NativeSheetScrimTapNode implements NativeViewPhasePointerNode {
    public final kotlin.jvm.functions.Function0 action;
    /**
     * Set on the main pass that starts a tap, so the later pass of the same event does not mistake
     * this node's own consumption for another handler's; cleared at each main pass.
     */
    public boolean ignoreFinalDown;
    /**
     * Supplies the display density as a Number, read again on every bounds check.
     */
    public final kotlin.jvm.functions.Function0 density;
    public final SheetScrim view;
    /**
     * True from the accepted down until an up, cancel, consumed change or exit ends the tap.
     */
    public boolean waiting;

    public NativeSheetScrimTapNode(SheetScrim view, kotlin.jvm.functions.Function0 density, kotlin.jvm.functions.Function0 action) {
        this.view = view;
        this.density = density;
        this.action = action;
    }

    @Override
    public final void cancel() {
        this.waiting = false;
        this.ignoreFinalDown = false;
    }

    @Override
    public final void dispatch(NativeDragPointerEvent event, NativePointerPass pass) {
        ArrayList changes = event.changes;
        if (pass == NativePointerPass.INITIAL || changes.isEmpty()) {
            return;
        }
        int size = changes.size();
        if (pass == NativePointerPass.MAIN) {
            this.ignoreFinalDown = false;
            if (!this.waiting) {
                // A tap starts only when every pointer has just gone down unconsumed.
                for (int i = 0; i < size; i++) {
                    NativeDragPointerChange change = (NativeDragPointerChange) changes.get(i);
                    if (!change.getChangedToDown() || change.consumption.consumed) {
                        return;
                    }
                }
                // Claims the downs so later handlers see them consumed.
                for (int i = 0; i < size; i++) {
                    ((NativeDragPointerChange) changes.get(i)).consume();
                }
                this.waiting = true;
                this.ignoreFinalDown = true;
                return;
            }
            for (int i = 0; i < size; i++) {
                NativeDragPointerChange change = (NativeDragPointerChange) changes.get(i);
                if (change.getChangedToUp() && !change.consumption.consumed) {
                    continue;
                }
                // Not all pointers are up: cancel when one is consumed or leaves the touch target.
                for (int j = 0; j < size; j++) {
                    NativeDragPointerChange other = (NativeDragPointerChange) changes.get(j);
                    if (!other.consumption.consumed) {
                        // At density 2 the target is 96 px: on a 40 px tall view slopY is 28, so y
                        // from -28 to 68 still counts as inside.
                        float touchTarget = ((Number) this.density.invoke()).floatValue() * 48.0f;
                        long position = other.position;
                        View view = this.view;
                        float slopX = 0.0f;
                        float slopY = 0.0f;
                        // Pointers of type 1 get the minimum touch target around a smaller view.
                        if (other.type == 1) {
                            slopX = Math.max(0.0f, touchTarget - view.getWidth()) * 0.5f;
                            slopY = Math.max(0.0f, touchTarget - view.getHeight()) * 0.5f;
                        }
                        // The packed position holds x as float bits in the high 32 bits and y in
                        // the low 32.
                        float x = Float.intBitsToFloat((int) (position >> 32));
                        float y = Float.intBitsToFloat((int) (position & 0xffffffffL));
                        if (!(x < -slopX) && !(x > view.getWidth() + slopX)
                                && !(y < -slopY) && !(y > view.getHeight() + slopY)) {
                            continue;
                        }
                    }
                    // A consumed pointer, or one outside the view plus slop, drops the pending tap
                    // without running the action.
                    this.waiting = false;
                    return;
                }
                // Every pointer is unconsumed and in bounds, so the tap keeps waiting for the up.
                return;
            }
            // All pointers went up unconsumed: the ups are claimed and waiting ends before the
            // action runs.
            for (int i = 0; i < size; i++) {
                ((NativeDragPointerChange) changes.get(i)).consume();
            }
            this.waiting = false;
            this.action.invoke();
            return;
        }
        // Only passes other than initial and main reach here.
        if (this.waiting && !this.ignoreFinalDown) {
            for (int i = 0; i < size; i++) {
                if (((NativeDragPointerChange) changes.get(i)).consumption.consumed) {
                    this.waiting = false;
                    return;
                }
            }
        }
    }

    @Override
    public final View getView() {
        return this.view;
    }
}
