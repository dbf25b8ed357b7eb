/*
 * Holds the callbacks and mutable tracking state for one calibration gesture. The callbacks are
 * fixed at construction, while outside code reads and writes the public fields pointer, downTime,
 * downPosition and the flags. dispatch drives them from pointer phases, and retire ends tracking
 * of the current pointer. cancelOwned runs the cancel path at most once while cancelled stays
 * true.
 */
package garravan.ui.reverb.settings;

import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;
import app.garravan.reverb.NativePointerPass;
import garravan.ui.reverb.ReverbTextSheetCloseCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ReverbCalibrationGesture {

    public final ReverbTextSheetCloseCallback canBegin;

    public final Function0<Boolean> begin;

    public final Function0<Unit> tap;

    public final Function0<Unit> finish;

    public final Function0<Unit> cancelSample;

    public final Function1<Boolean, Unit> pointerChanged;

    public final Function0<Integer> width;

    public final Function0<Integer> height;

    public final Function0<Float> slop;

    public final Function0<Long> longPressMillis;

    /**
     * Nullable; retire sets it back to null.
     */
    public Long pointer;

    public long downTime;

    public long downPosition = 0L;

    public boolean owns;

    public boolean cancelled;

    public boolean awaitAllUp;

    public boolean checkFinal;

    public ReverbCalibrationGesture(
        final ReverbTextSheetCloseCallback canBegin,
        final Function0<Boolean> begin,
        final Function0<Unit> tap,
        final Function0<Unit> finish,
        final Function0<Unit> cancelSample,
        final Function1<Boolean, Unit> pointerChanged,
        final Function0<Integer> width,
        final Function0<Integer> height,
        final Function0<Float> slop,
        final Function0<Long> longPressMillis
    ) {
        this.canBegin = canBegin;
        this.begin = begin;
        this.tap = tap;
        this.finish = finish;
        this.cancelSample = cancelSample;
        this.pointerChanged = pointerChanged;
        this.width = width;
        this.height = height;
        this.slop = slop;
        this.longPressMillis = longPressMillis;
    }

    /**
     * When emitCancel is false, cancelOwned runs first. The finally block then clears pointer and
     * checkFinal and calls pointerChanged with false, even if that cancel throws. cancelled, owns,
     * awaitAllUp, downTime and downPosition are left unchanged.
     */
    public final void retire(
        final boolean emitCancel
    ) {
        try {
            if (!emitCancel) {
                cancelOwned();
            }
        } finally {
            pointer = null;
            checkFinal = false;
            pointerChanged.invoke(false);
        }
    }

    public final void cancelOwned() {
        // Returns early once cancelled is set. Because the flag is set before cancelSample runs, a
        // repeat call does nothing, even one made from inside cancelSample.
        if (cancelled) {
            return;
        }
        cancelled = true;
        // cancelSample fires only while owns is true, and owns is cleared before the call.
        if (owns) {
            owns = false;
            cancelSample.invoke();
        }
    }

    /**
     * A fresh unconsumed press that canBegin admits is captured and begins a held sample, which
     * owns is set to. Releasing completes it: a release within longPressMillis of the press is a
     * tap, a later one finishes the hold. A captured pointer that another node consumes, or that
     * leaves the target by more than slop, cancels the sample; further pointers are then ignored
     * until every pointer is up. Only the Initial pass acts, so the press reaches the gesture before
     * the button's own click node takes it; the Final pass clears checkFinal.
     */
    public final void dispatch(final NativeDragPointerEvent event, final NativePointerPass pass) {
        if (pass == NativePointerPass.FINAL) {
            checkFinal = false;
            return;
        }
        if (pass != NativePointerPass.INITIAL || event.changes.isEmpty()) {
            return;
        }
        if (pointer == null) {
            if (awaitAllUp) {
                for (NativeDragPointerChange change : event.changes) {
                    if (change.pressed) {
                        return;
                    }
                }
                awaitAllUp = false;
                return;
            }
            NativeDragPointerChange down = event.changes.get(0);
            if (!down.getChangedToDown() || down.consumption.consumed || !((Boolean) canBegin.invoke())) {
                return;
            }
            down.consume();
            pointer = down.id;
            downTime = down.timeMillis;
            downPosition = down.position;
            cancelled = false;
            pointerChanged.invoke(true);
            owns = begin.invoke();
            // A hold that did not start leaves nothing to finish, so the press is dropped.
            if (!owns) {
                retire(true);
                awaitAllUp = true;
            }
            return;
        }
        NativeDragPointerChange tracked = null;
        for (NativeDragPointerChange change : event.changes) {
            if (change.id == pointer) {
                tracked = change;
                break;
            }
        }
        if (tracked == null || tracked.consumption.consumed) {
            retire(false);
            awaitAllUp = true;
            return;
        }
        tracked.consume();
        if (tracked.getChangedToUp()) {
            boolean held = tracked.timeMillis - downTime >= longPressMillis.invoke();
            owns = false;
            retire(true);
            if (held) {
                finish.invoke();
            } else {
                tap.invoke();
            }
            return;
        }
        // Packed offset: x in the high 32 bits, y in the low 32 bits.
        float x = Float.intBitsToFloat((int) (tracked.position >> 32));
        float y = Float.intBitsToFloat((int) (tracked.position & 0xffffffffL));
        float margin = slop.invoke();
        if (x < -margin || y < -margin || x > width.invoke() + margin || y > height.invoke() + margin) {
            retire(false);
            awaitAllUp = true;
            return;
        }
        checkFinal = true;
    }

    /**
     * Cancels a captured pointer and its sample, and forgets any wait for pointers to lift.
     */
    public final void cancel() {
        if (pointer != null) {
            retire(false);
        }
        awaitAllUp = false;
        checkFinal = false;
    }
}
