/*
 * Detects a tap on a slider view and reports the value it produces. On the MAIN pass it starts
 * tracking when every change has just gone down unconsumed, and records where the press landed
 * relative to the model's rawOffset. Later MAIN passes either finish the tap when every change
 * goes up unconsumed, or check that each pointer is still inside the view bounds. The other
 * non-INITIAL passes act only when verifyFinal is set, and drop the gesture if another node
 * consumed a change. The two flags are the only state shared across passes, and cancel() resets
 * both of them.
 */
package garravan.ui.components;

import android.view.View;

import app.garravan.reverb.FlacEncoderFinalizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;
import app.garravan.reverb.NativePointerPass;
import garravan.ui.input.phase.NativeViewPhasePointerNode;

public final class SliderTapNode implements NativeViewPhasePointerNode {
    public final SliderBody view;
    public final DiscreteSliderModel model;
    public final Function0<Boolean> enabled;
    public final Function0<Float> minimumTouchPixels;
    public final Function1<Float, Unit> changed;
    /**
     * True from an accepted press until release or cancel; it decides whether a MAIN pass looks
     * for a new press or follows the current one.
     */
    public boolean tracking;
    /**
     * Set by a MAIN pass whose pointers stayed in bounds, so a later non-INITIAL, non-MAIN pass
     * checks whether another node consumed a change.
     */
    public boolean verifyFinal;

    public SliderTapNode(SliderBody view, DiscreteSliderModel model, Function0<Boolean> enabled, Function0<Float> minimumTouchPixels, Function1<Float, Unit> changed) {
        this.view = view;
        this.model = model;
        this.enabled = enabled;
        this.minimumTouchPixels = minimumTouchPixels;
        this.changed = changed;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispatch(NativeDragPointerEvent event, NativePointerPass pass) {
        boolean down;
        boolean upOutside;
        ArrayList<NativeDragPointerChange> changes = event.changes;
        // Checked before anything else on every pass, so disabling the slider mid-gesture clears
        // the tracking state and no value is reported.
        if (!((Boolean) enabled.invoke()).booleanValue()) {
            cancel();
            return;
        }
        // The INITIAL pass is ignored entirely; this node only reacts on MAIN and later passes.
        if (pass != NativePointerPass.INITIAL) {
            if (!this.tracking) {
                if (pass == NativePointerPass.MAIN && !changes.isEmpty()) {
                    List<NativeDragPointerChange> list = changes;
                    if (list.isEmpty()) {
                        down = true;
                    } else {
                        down = true;
                        // Stays true only if every change has just gone down and none is consumed,
                        // so a single consumed pointer blocks the tap.
                        for (NativeDragPointerChange change : list) {
                            down &= change.getChangedToDown() && !change.consumption.consumed;
                        }
                    }
                    if (!down) {
                        return;
                    }
                    NativeDragPointerChange change2 = (NativeDragPointerChange) CollectionsKt.first((List) changes);
                    change2.consume();
                    this.tracking = true;
                    this.verifyFinal = false;
                    // The packed position holds the float bits of x in its high 32 bits and the
                    // float bits of y in its low 32 bits.
                    float startX = Float.intBitsToFloat((int) (change2.position >> 32));
                    // Mirrored for RTL: with width 300, startX 100 and rawOffset 50, pressOffset
                    // is 150 in RTL and 50 otherwise.
                    this.model.pressOffset = (this.model.rtl ? this.model.width - startX : startX) - this.model.rawOffset;
                    return;
                }
                return;
            }
            if (pass == NativePointerPass.MAIN) {
                List<NativeDragPointerChange> list2 = changes;
                if (list2.isEmpty()) {
                    upOutside = true;
                } else {
                    // True when every change went up unconsumed, which sends control to the
                    // release path below; any other state means the pointers are still moving.
                    upOutside = true;
                    for (NativeDragPointerChange change3 : list2) {
                        upOutside &= change3.getChangedToUp() && !change3.consumption.consumed;
                    }
                }
                if (!upOutside) {
                    List<NativeDragPointerChange> list3 = changes;
                    // With no changes there is nothing to test, so the gesture is kept and marked
                    // for the later consumption check.
                    if (list3.isEmpty()) {
                        verifyFinal = true;
                        return;
                    }
                    boolean allUpInside = true;
                    for (NativeDragPointerChange change4 : list3) {
                        app.garravan.reverb.NativePointerConsumption consumption = change4.consumption;
                        int type = change4.type;
                        if (consumption.consumed) {
                            allUpInside = false;
                        } else {
                            float slop = ((Number) minimumTouchPixels.invoke()).floatValue();
                            long position = change4.position;
                            // Pointers of type 1 get the hit area widened to the minimum touch size.
                            float extraX = type == 1 ? Math.max(0.0f, (slop - view.getWidth()) / 2.0f) : 0.0f;
                            float extraY = type == 1 ? Math.max(0.0f, (slop - view.getHeight()) / 2.0f) : 0.0f;
                            allUpInside = (!(Float.intBitsToFloat((int) (position >> 32)) < (-extraX)) && !(Float.intBitsToFloat((int) (position >> 32)) > ((float) view.getWidth()) + extraX)) && (!(Float.intBitsToFloat((int) (position & 4294967295L)) < (-extraY)) && !(Float.intBitsToFloat((int) (position & 4294967295L)) > ((float) view.getHeight()) + extraY));
                        }
                        // Stops at the first change that is consumed or outside the bounds.
                        if (!allUpInside) {
                            break;
                        }
                    }
                    if (allUpInside) {
                        verifyFinal = true;
                        return;
                    } else {
                        // A pointer that leaves the bounds, or was consumed by another node, ends
                        // tracking, so the later release produces no value.
                        cancel();
                        return;
                    }
                }
                NativeDragPointerChange change5 = (NativeDragPointerChange) CollectionsKt.firstOrNull((List) changes);
                if (change5 != null) {
                    change5.consume();
                }
                // Both flags are cleared before the model is asked for a value, so the callback
                // sees a finished gesture.
                this.tracking = false;
                this.verifyFinal = false;
                Float dispatch = this.model.dispatch(0.0f);
                // A null result from the model ends the tap without calling the changed callback.
                if (dispatch != null) {
                    this.changed.invoke(Float.valueOf(dispatch.floatValue()));
                    return;
                }
                return;
            }
            // Runs on passes other than INITIAL and MAIN: a change consumed by another node after
            // a good MAIN pass cancels the tap.
            if (this.verifyFinal && !changes.isEmpty()) {
                Iterator<NativeDragPointerChange> it = changes.iterator();
                while (true) {
                    if (it.hasNext()) {
                        NativeDragPointerChange change6 = it.next();
                        if (change6.consumption.consumed) {
                            cancel();
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void cancel() {
        this.tracking = false;
        this.verifyFinal = false;
    }
}
