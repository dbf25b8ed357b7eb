/*
 * Starts a fine-seek input by handing start a callback built from this session and onUpdate, and
 * keeps the UiInputGesture that start returns; cancel forwards to it.
 */
package garravan.ui.common;

import garravan.ui.common.MergedLambda0;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FineSeekInputSession {
    public final FineAdjustCommitAccumulator commits = new FineAdjustCommitAccumulator();
    public final UiInputGesture input;
    public boolean pointerTapAllowed;

    public FineSeekInputSession(
            MergedLambda0 start,
            FineAdjustPointerCancelled onUpdate
    ) {
        super();
        // commits and pointerTapAllowed are set before start runs, so the callback can already use
        // them.
        this.pointerTapAllowed = true;
        this.input = (UiInputGesture) start.invoke(
                (Function1<Boolean, Unit>) cancelled -> {
                    // An ended gesture drops whatever motion was still accumulating.
                    commits.deltaSeconds = 0.0F;
                    commits.elapsedNanos = 0L;
                    onUpdate.invoke(this, cancelled);
                    return Unit.INSTANCE;
                }
        );
    }

    public final void cancel() {
        this.input.cancel();
    }
}
