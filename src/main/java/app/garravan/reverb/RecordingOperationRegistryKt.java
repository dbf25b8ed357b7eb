/*
 * Builds the single process-wide registry in a static initializer, with a lock, an active-id state
 * flow that starts as an empty set, and an insertion-ordered generation map.
 */
package app.garravan.reverb;

import java.util.LinkedHashMap;

import kotlin.collections.EmptySet;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public abstract class RecordingOperationRegistryKt {
    public static final RecordingOperationRegistry recordingMutations;

    static {
        RecordingOperationRegistry registry = new RecordingOperationRegistry();
        registry.lock = new Object();
        MutableStateFlow activeIds = StateFlowKt.MutableStateFlow(EmptySet.INSTANCE);
        registry.mutableActiveIds = activeIds;
        registry.activeGenerations = new LinkedHashMap<>();
        // The read-only view wraps the same flow instance, so readers see every update made
        // through mutableActiveIds.
        registry.activeIds = FlowKt.asStateFlow(activeIds);
        recordingMutations = registry;
    }
}
