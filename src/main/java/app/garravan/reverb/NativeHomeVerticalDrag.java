/*
 * Holds the mutable drag state and its callbacks, which the binding's drag node reads and writes
 * directly. touchSlop is queried on each new press. onStart, onDelta, onEnd and onCancel are
 * invoked as the state changes.
 */
package app.garravan.reverb;

/** State of the vertical drag on the home view. */
public final class NativeHomeVerticalDrag {
    public final NativeMainScreenViewLambda14 touchSlop;
    public final NativeMainScreenViewLambda15 onStart;
    public final NativeMainScreenViewLambda16 onDelta;
    public final NativeMainScreenViewLambda2 onEnd;
    public final NativeMainScreenViewLambda3 onCancel;

    public NativeHomeVerticalDrag$State state = NativeHomeVerticalDrag$State.DOWN;
    /**
     * Reset value; replaced by the pressed pointer's id when tracking starts.
     */
    public long pointerId = Long.MIN_VALUE;
    public float accumulated;
    public float threshold;
    /**
     * Non-null only between a main-pass slop check and the next FINAL pass.
     */
    public Long verifyFinal;

    public NativeHomeVerticalDrag(
            NativeMainScreenViewLambda14 touchSlop,
            NativeMainScreenViewLambda15 onStart,
            NativeMainScreenViewLambda16 onDelta,
            NativeMainScreenViewLambda2 onEnd,
            NativeMainScreenViewLambda3 onCancel
    ) {
        this.touchSlop = touchSlop;
        this.onStart = onStart;
        this.onDelta = onDelta;
        this.onEnd = onEnd;
        this.onCancel = onCancel;
    }

    public void restart() {
        state = NativeHomeVerticalDrag$State.DOWN;
        pointerId = Long.MIN_VALUE;
        // Threshold is left as is because it is recomputed on the next press.
        accumulated = 0f;
        verifyFinal = null;
    }
}
