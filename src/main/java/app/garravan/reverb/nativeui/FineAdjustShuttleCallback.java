/*
 * Adapts a one-argument Kotlin callback for a frame tick: each call forwards the stored shuttle
 * rate and the given seconds to the binding's shuttle-update handler, returning Unit.
 */
package app.garravan.reverb.nativeui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class FineAdjustShuttleCallback implements Function1 {
    private final SpringFineSeekBinding binding;
    private final float rate;

    FineAdjustShuttleCallback(SpringFineSeekBinding binding, float rate) {
        this.binding = binding;
        this.rate = rate;
    }

    @Override
    public final Object invoke(Object p1) {
        Float seconds = (Float) p1;
        binding.getOnUpdateFineAdjustShuttle().invoke(Float.valueOf(rate), seconds);
        return Unit.INSTANCE;
    }
}
