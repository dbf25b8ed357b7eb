/*
 * Holds the callbacks for one rename result. The UI-facing callbacks go into a new
 * RenameUiCallbackGate marked attached, while the detached success, detached failure and terminal
 * callbacks stay on the receiver. terminalDelivered starts false; being atomic, it can be flipped
 * exactly once across threads with compareAndSet.
 */
package app.garravan.reverb;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class RenameResultReceiver {
    public final AtomicBoolean terminalDelivered = new AtomicBoolean(false);
    public final RenameUiCallbackGate uiCallbacks;
    public final Consumer<RecordingEntity> onDetachedSuccess;
    public final Consumer<RenameUiCallbackGate.TerminalEvent> onDetachedFailure;
    public final Consumer<Boolean> onTerminal;

    public RenameResultReceiver(
            @NonNull Consumer<RecordingEntity> onRenamed,
            @NonNull Consumer<String> onRejected,
            @NonNull RenameUiCallbackGate.RecoveryCallback onUncertain,
            @NonNull Consumer<RenameUiCallbackGate.TerminalEvent> onHiddenTerminal,
            @NonNull Supplier<Boolean> isVisible,
            @NonNull Consumer<RecordingEntity> onDetachedSuccess,
            @NonNull Consumer<RenameUiCallbackGate.TerminalEvent> onDetachedFailure,
            @NonNull Consumer<Boolean> onTerminal
    ) {
        this.onDetachedSuccess = onDetachedSuccess;
        this.onDetachedFailure = onDetachedFailure;
        this.onTerminal = onTerminal;
        // Each receiver gets its own gate, and attached is set only after all five UI callbacks
        // are assigned.
        uiCallbacks = new RenameUiCallbackGate();
        uiCallbacks.onRenamed = onRenamed;
        uiCallbacks.onRejected = onRejected;
        uiCallbacks.onUncertain = onUncertain;
        uiCallbacks.onHiddenTerminal = onHiddenTerminal;
        uiCallbacks.isVisibleCallback = isVisible;
        uiCallbacks.attached = true;
    }
}
