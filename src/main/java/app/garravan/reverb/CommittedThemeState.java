package app.garravan.reverb;

import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;
import kotlinx.coroutines.flow.StateFlowKt;

public final class CommittedThemeState {
    /**
     * Starts as null until a theme is committed.
     */
    public final StateFlowImpl mutableState = StateFlowKt.MutableStateFlow(null);
    /**
     * Read-only view of the same flow, for observers.
     */
    public final ReadonlyStateFlow state = new ReadonlyStateFlow(mutableState);
}
