package app.garravan.reverb;

/** State of the vertical drag on the home view. */
public final class NativeHomeVerticalDrag {
    public final NativeMainScreenView$$ExternalSyntheticLambda14 touchSlop;
    public final NativeMainScreenView$$ExternalSyntheticLambda15 onStart;
    public final NativeMainScreenView$$ExternalSyntheticLambda16 onDelta;
    public final NativeMainScreenView$$ExternalSyntheticLambda2 onEnd;
    public final NativeMainScreenView$$ExternalSyntheticLambda3 onCancel;

    /**
     * Every session starts in DOWN; restart() brings back these initial values.
     */
    public NativeHomeVerticalDrag$State state = NativeHomeVerticalDrag$State.DOWN;
    /**
     * Long.MIN_VALUE marks that no pointer is being tracked.
     */
    public long pointerId = Long.MIN_VALUE;
    public float accumulated;
    public float threshold;
    /**
     * The id of a pointer to recheck in the next final pass, or null when no check is pending.
     */
    public Long verifyFinal;

    public NativeHomeVerticalDrag(
            NativeMainScreenView$$ExternalSyntheticLambda14 touchSlop,
            NativeMainScreenView$$ExternalSyntheticLambda15 onStart,
            NativeMainScreenView$$ExternalSyntheticLambda16 onDelta,
            NativeMainScreenView$$ExternalSyntheticLambda2 onEnd,
            NativeMainScreenView$$ExternalSyntheticLambda3 onCancel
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
        accumulated = 0f;
        verifyFinal = null;
    }
}
