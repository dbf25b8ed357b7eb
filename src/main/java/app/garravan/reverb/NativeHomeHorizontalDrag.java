package app.garravan.reverb;

import app.garravan.reverb.nativeui.ButtonSurface$$ExternalSyntheticLambda4;
import app.garravan.reverb.nativeui.ReverbHomeBodyOwner$$ExternalSyntheticLambda7;
import app.garravan.reverb.nativeui.ReverbHomeBodyOwner$$ExternalSyntheticLambda8;

/**
 * Holds the callbacks and state for a horizontal home-screen drag.
 */
public final class NativeHomeHorizontalDrag {
    public final ButtonSurface$$ExternalSyntheticLambda4 touchSlop;
    public final RecordingOpenActivity$$ExternalSyntheticLambda0 onStart;
    public final ReverbHomeBodyOwner$$ExternalSyntheticLambda7 onDelta;
    public final ReverbHomeBodyOwner$$ExternalSyntheticLambda8 onEnd;
    public final NativeActivityContentView$$ExternalSyntheticLambda3 onCancel;
    public NativeHomeHorizontalDrag$State state;
    public long pointerId;
    public float accumulated;
    /**
     * Slop comparison value, kept beside accumulated travel along the axis.
     */
    public float threshold;
    /**
     * Null when no final-pass check is pending.
     */
    public Long verifyFinal;

    public NativeHomeHorizontalDrag(ButtonSurface$$ExternalSyntheticLambda4 touchSlop, RecordingOpenActivity$$ExternalSyntheticLambda0 onStart, ReverbHomeBodyOwner$$ExternalSyntheticLambda7 onDelta, ReverbHomeBodyOwner$$ExternalSyntheticLambda8 onEnd, NativeActivityContentView$$ExternalSyntheticLambda3 onCancel) {
        this.touchSlop = touchSlop;
        this.onStart = onStart;
        this.onDelta = onDelta;
        this.onEnd = onEnd;
        this.onCancel = onCancel;
        this.state = NativeHomeHorizontalDrag$State.DOWN;
        // MIN_VALUE marks that no pointer is tracked yet.
        this.pointerId = Long.MIN_VALUE;
    }
}
