/*
 * Process-wide revision counter held in a StateFlow, starting at 0; each changed call raises it by
 * one.
 */
package app.garravan.reverb;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class RecompressionEvents {
    public static final RecompressionEvents INSTANCE = new RecompressionEvents();
    public static final MutableStateFlow revision = StateFlowKt.MutableStateFlow(0L);

    /**
     * synchronized turns the read and the increment into one step, so two concurrent calls move 0
     * to 2.
     */
    public final synchronized void changed() {
        MutableStateFlow flow = revision;
        flow.setValue(((Number) flow.getValue()).longValue() + 1L);
    }
}
