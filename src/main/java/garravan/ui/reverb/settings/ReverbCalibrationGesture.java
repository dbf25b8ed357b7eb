/*
 * Holds the callbacks and mutable tracking state for one calibration gesture. The callbacks are
 * fixed at construction, while outside code reads and writes the public fields pointer, downTime,
 * downPosition and the flags. retire ends tracking of the current pointer. cancelOwned runs the
 * cancel path at most once while cancelled stays true.
 */
package garravan.ui.reverb.settings;

import garravan.ui.reverb.ReverbTextSheetCloseCallback;
import garravan.ui.reverb.home.HomeClickable$$ExternalSyntheticLambda1;

public final class ReverbCalibrationGesture {

    public final ReverbTextSheetCloseCallback canBegin;

    public final SilenceBody$$ExternalSyntheticLambda0 begin;

    public final SilenceBody$$ExternalSyntheticLambda0 tap;

    public final SilenceBody$$ExternalSyntheticLambda0 finish;

    public final SilenceBody$$ExternalSyntheticLambda0 cancelSample;

    public final SilenceBody$$ExternalSyntheticLambda4 pointerChanged;

    public final SilenceBody$$ExternalSyntheticLambda0 width;

    public final SilenceBody$$ExternalSyntheticLambda0 height;

    public final SilenceBody$$ExternalSyntheticLambda0 slop;

    public final HomeClickable$$ExternalSyntheticLambda1 longPressMillis;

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
        final SilenceBody$$ExternalSyntheticLambda0 begin,
        final SilenceBody$$ExternalSyntheticLambda0 tap,
        final SilenceBody$$ExternalSyntheticLambda0 finish,
        final SilenceBody$$ExternalSyntheticLambda0 cancelSample,
        final SilenceBody$$ExternalSyntheticLambda4 pointerChanged,
        final SilenceBody$$ExternalSyntheticLambda0 width,
        final SilenceBody$$ExternalSyntheticLambda0 height,
        final SilenceBody$$ExternalSyntheticLambda0 slop,
        final HomeClickable$$ExternalSyntheticLambda1 longPressMillis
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
}
