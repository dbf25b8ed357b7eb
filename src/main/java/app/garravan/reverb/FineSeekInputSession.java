package app.garravan.reverb;

import androidx.annotation.NonNull;

import app.garravan.reverb.nativeui.FineSeekGestureFactory;
import app.garravan.reverb.nativeui.FineSeekReleaseHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Owns one fine-seek gesture together with the accumulator that its frame ticks add to and that a
 * settled gesture clears.
 */
public final class FineSeekInputSession {
    public final FineAdjustCommitAccumulator commits = new FineAdjustCommitAccumulator();
    public final RangeInputGesture input;
    public boolean pointerTapAllowed = true;

    public FineSeekInputSession(
            FineSeekGestureFactory factory,
            @NonNull final FineSeekReleaseHandler onSettled
    ) {
        // The settle callback captures this session, so the accumulator is cleared before
        // onSettled sees it.
        input = (RangeInputGesture) factory.invoke(
                (Function1<Boolean, Unit>) settledDeterministically -> {
                    // A settled gesture drops whatever motion was still accumulating.
                    commits.deltaSeconds = 0.0F;
                    commits.elapsedNanos = 0L;
                    onSettled.invoke(this, settledDeterministically);
                    return Unit.INSTANCE;
                }
        );
    }

    public final void cancel() {
        input.cancel();
    }
}
