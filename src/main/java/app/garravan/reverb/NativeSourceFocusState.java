/*
 * Holds the focused view and the pending-invalidation flag shared by the focus policy and its
 * listener. It also implements Flow: collect treats active as the upstream flow and hands its
 * values to the collector.
 */
package app.garravan.reverb;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class NativeSourceFocusState implements Flow {
    public Object active;
    public boolean pendingOwnerInvalidation;

    @Override // kotlinx.coroutines.flow.Flow
    public Object collect(FlowCollector collector, Continuation continuation) {
        Flow upstream = (Flow) this.active;
        Object collect = upstream.collect(collector, continuation);
        // The suspension marker is passed through so the caller suspends; any completed result
        // becomes Unit.
        return collect == CoroutineSingletons.COROUTINE_SUSPENDED ? collect : Unit.INSTANCE;
    }
}
