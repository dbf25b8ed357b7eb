/*
 * Keeps a per-thread admission check for PCM conversion work and scopes it to the duration of one
 * block.
 */
package app.garravan.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public abstract class PcmConversionAdmissionKt {
    public static final ThreadLocal<Function0<?>> pcmConversionAdmission = new ThreadLocal<>();

    // Runs block with admission added to the checks already active on this thread.
    public static final <T> T withPcmConversionAdmission(Function0<?> admission, Function0<? extends T> block) {
        // Nested calls chain onto the outer check: the combined function runs the previous check
        // first and then the new one.
        // An outer check that answers false refuses at once, as the inner one may.
        Function0<?> previous = pcmConversionAdmission.get();
        pcmConversionAdmission.set(previous != null
                ? (Function0<Object>) () -> Boolean.FALSE.equals(previous.invoke()) ? Boolean.FALSE : admission.invoke()
                : admission);
        try {
            MainActivityKt.checkPcmConversionNotInterrupted();
            T result = block.invoke();
            // The interruption check runs both before and after block, so a result is returned
            // only when both checks complete without throwing.
            MainActivityKt.checkPcmConversionNotInterrupted();
            return result;
        } finally {
            // Restores the outer check, or clears the slot when there was none, even if block or a
            // check throws.
            if (previous == null) {
                pcmConversionAdmission.remove();
            } else {
                pcmConversionAdmission.set(previous);
            }
        }
    }
}
