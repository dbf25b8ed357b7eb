/*
 * Collects the callbacks for an inline trim outcome. The saved and failed UI callbacks go into an
 * InlineTrimUiCallbackGate that starts attached with the given visibility, while the detached
 * success, detached failure and terminal callbacks are kept as fields. terminalDelivered starts
 * false.
 */
package app.garravan.reverb;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;

public final class InlineTrimResultReceiver {
    public final Function0 onDetachedSuccess;
    public final Function0 onDetachedFailure;
    public final Function0 onTerminal;
    public final InlineTrimUiCallbackGate uiCallbacks;
    public final AtomicBoolean terminalDelivered;

    public InlineTrimResultReceiver(Function0 savedCallback, Function0 failedCallback, boolean visible,
            Function0 onDetachedSuccess, Function0 onDetachedFailure, Function0 onTerminal) {
        this.onDetachedSuccess = onDetachedSuccess;
        this.onDetachedFailure = onDetachedFailure;
        this.onTerminal = onTerminal;
        // The gate stores the callbacks as plain Objects, so code that reads them must cast them
        // back to Function0.
        InlineTrimUiCallbackGate gate = new InlineTrimUiCallbackGate();
        gate.savedCallback = savedCallback;
        gate.failedCallback = failedCallback;
        gate.attached = true;
        gate.visible = visible;
        uiCallbacks = gate;
        terminalDelivered = new AtomicBoolean(false);
    }

    /**
     * Visibility changes are ignored once the gate is no longer attached, so a detached gate keeps
     * its last visibility.
     */
    public final void setUiVisible(boolean visible) {
        if (uiCallbacks.attached) {
            uiCallbacks.visible = visible;
        }
    }
}
