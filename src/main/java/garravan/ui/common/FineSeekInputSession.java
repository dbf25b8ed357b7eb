/*
 * Starts a fine-seek input by handing start a callback built from this session and onUpdate, and
 * keeps the UiInputGesture that start returns; cancel forwards to it.
 */
package garravan.ui.common;

import garravan.ui.common.MergedLambda0;

public final class FineSeekInputSession {
    public final FineAdjustCommitAccumulator commits = new FineAdjustCommitAccumulator();
    public final UiInputGesture input;
    public boolean pointerTapAllowed;

    public FineSeekInputSession(
            MergedLambda0 start,
            NativeSpringFineSeekState$$ExternalSyntheticLambda8 onUpdate
    ) {
        super();
        // commits and pointerTapAllowed are set before start runs, so the callback can already use
        // them.
        this.pointerTapAllowed = true;
        this.input = (UiInputGesture) start.invoke(
                new SegmentedSelector$$ExternalSyntheticLambda0(this, onUpdate, (byte) 15)
        );
    }

    public final void cancel() {
        this.input.cancel();
    }
}
