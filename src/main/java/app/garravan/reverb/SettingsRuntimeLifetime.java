package app.garravan.reverb;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import java.util.concurrent.atomic.AtomicInteger;


/**
 * Counts settings runtime work that is still in flight. */
public final class SettingsRuntimeLifetime {
    /**
     * Number of live runtime work items; it must not go below zero.
     */
    public final AtomicInteger inFlight = new AtomicInteger(0);

    /** @return true only when this completion finished the final live work. */
    public boolean finish() {
        // CAS loop so concurrent finishers each decrement exactly once; the one reaching zero gets
        // true.
        for (;;) {
            final int current = inFlight.get();
            if (current <= 0) {
                break;
            }

            final int next = current - 1;
            if (inFlight.compareAndSet(current, next)) {
                return next == 0;
            }
        }
        // Reached only when the count was already zero, meaning a finish without matching work.
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Settings runtime lifetime underflow");
        return false;
    }
}
