/*
 * mutableState is the writable side and state a read-only view of the same value; both start at
 * null until a theme is committed.
 */
package app.garravan.reverb;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class CommittedThemeState {
    public final MutableStateFlow<CommittedTheme> mutableState = StateFlowKt.MutableStateFlow(null);
    public final StateFlow<CommittedTheme> state = FlowKt.asStateFlow(mutableState);
}
