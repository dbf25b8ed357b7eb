/*
 * Holds the focused view and the pending-invalidation flag shared by the focus policy and its
 * listener. It also implements Flow: collect treats active as the upstream flow and wraps the
 * collector in an ActiveFocusCollector, using the pending flag read at collect time.
 */
package app.garravan.reverb;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import garravan.ui.components.ActiveFocusCollector;

public final class NativeSourceFocusState implements Flow {
    public Object active;
    public boolean pendingOwnerInvalidation;

    @Override // kotlinx.coroutines.flow.Flow
    public Object collect(FlowCollector collector, Continuation continuation) {
        Flow upstream = (Flow) this.active;
        boolean pending = this.pendingOwnerInvalidation;
        Object collect = upstream.collect(new ActiveFocusCollector(collector, pending), continuation);
        // The suspension marker is passed through so the caller suspends; any completed result
        // becomes Unit.
        return collect == CoroutineSingletons.COROUTINE_SUSPENDED ? collect : Unit.INSTANCE;
    }
}
