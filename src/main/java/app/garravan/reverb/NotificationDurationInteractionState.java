package app.garravan.reverb;

import java.util.LinkedHashSet;

import garravan.ui.runtime.StateKt;
import garravan.ui.runtime.ValueState;

/**
 * Tracks active holds by owner object; pending is true while at least one owner remains.
 */
public final class NotificationDurationInteractionState {
    public final LinkedHashSet<Object> owners = new LinkedHashSet<>();
    public final ValueState pending$delegate = StateKt.mutableStateOf(Boolean.FALSE);
    /** Ends a hold; pending stays set while any other owner remains active. */
    public final void end(Object owner) {
        // Removing an unknown or already-ended owner does nothing, so ending twice is harmless.
        if (owners.remove(owner)) {
            pending$delegate.setValue(Boolean.valueOf(!owners.isEmpty()));
        }
    }
    /** Whether this preference has any active history hold. */
    public final boolean getPending() {
        return ((Boolean) pending$delegate.value).booleanValue();
    }
}
