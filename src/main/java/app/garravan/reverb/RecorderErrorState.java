/*
 * Runs a command with a fresh error slot bound to the current thread, and returns the command's
 * result paired with whatever message was left in that slot during the call.
 */
package app.garravan.reverb;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function0;

public final class RecorderErrorState {
    public final AtomicReference<String> pending = new AtomicReference<>(null);
    public final ThreadLocal<RecorderErrorState$CommandError> commandError = new ThreadLocal<>();

    public final CaptureCommandOutcome captureCommand(Function0 command) {
        ThreadLocal<RecorderErrorState$CommandError> threadLocal = this.commandError;
        RecorderErrorState$CommandError previous = threadLocal.get();
        RecorderErrorState$CommandError current = new RecorderErrorState$CommandError();
        current.message = null;
        threadLocal.set(current);
        try {
            Object result = command.invoke();
            // The message is read only after the command returns; if the command throws, the
            // exception propagates and no outcome is built.
            return new CaptureCommandOutcome(result, current.message);
        } finally {
            // Restoring the outer slot lets nested captures each report their own message, and
            // removing it when there was none leaves no entry on the thread.
            if (previous == null) {
                threadLocal.remove();
            } else {
                threadLocal.set(previous);
            }
        }
    }
}
