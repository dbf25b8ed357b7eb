/*
 * Holds the state for one fine-seek gesture: the accumulator that frame ticks add into, and the
 * gesture built by the factory. When that gesture settles, the callback handed to the factory
 * clears the accumulator and then passes this session and the settled flag to onSettled.
 */
package app.garravan.reverb;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class FineSeekInputSession {
    public final FineAdjustCommitAccumulator commits = new FineAdjustCommitAccumulator();
    public final RangeInputGesture input;
    public boolean pointerTapAllowed = true;

    public FineSeekInputSession(
            Function1<Function1<Object, Unit>, Object> factory,
            @NonNull final Function2<FineSeekInputSession, Boolean, Unit> onSettled
    ) {
        // The factory's result is cast, so it must return a RangeInputGesture.
        input = (RangeInputGesture) factory.invoke(
                (Function1<Object, Unit>) settledDeterministically -> {
                    // A settled gesture drops whatever motion was still accumulating.
                    commits.deltaSeconds = 0.0F;
                    commits.elapsedNanos = 0L;
                    onSettled.invoke(this, (Boolean) settledDeterministically);
                    return Unit.INSTANCE;
                }
        );
    }

    public final void cancel() {
        input.cancel();
    }
}
