package app.garravan.reverb;

import kotlin.ExceptionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Routes a range preview failure to its handler, with any secondary throwable attached as
 * suppressed. The actual call is handed to a dispatcher, and when reporting is no longer allowed
 * the secondary is delivered separately instead.
 */
public abstract class RangePreviewFailureDeliveryKt {
    public static final void completeRangePreviewFailure(Exception failure, Throwable secondary, Function0<Boolean> allowed, Function1 onDispatchFailed, Function1 onFailure, TimelineAudioPreviewController$stream$9 deliver) {
        // Without a failure or a handler, only the secondary can be reported.
        if (failure == null || onFailure == null) {
            if (secondary != null) {
                try {
                    deliver.invoke(secondary);
                } catch (Throwable th) {
                }
            }
            return;
        }
        // Skipping the failure itself avoids self-suppression, which Throwable.addSuppressed
        // rejects. Checking the existing list stops the same secondary from being attached twice.
        if (!(secondary == null || secondary == failure)) {
            boolean alreadySuppressed = false;
            for (Throwable suppressed : failure.getSuppressed()) {
                if (suppressed == secondary) {
                    alreadySuppressed = true;
                    break;
                }
            }
            if (!alreadySuppressed) {
                ExceptionsKt.addSuppressed(failure, secondary);
            }
        }
        if (allowed.invoke().booleanValue()) {
            // The dispatched action checks the allowed condition again before calling onFailure,
            // since the condition may change before the action runs.
            onDispatchFailed.invoke(new RangePreviewFailureDeliveryKt$$ExternalSyntheticLambda0(allowed, onFailure, failure, secondary, deliver));
        } else if (secondary != null) {
            try {
                deliver.invoke(secondary);
            } catch (Throwable th2) {
            }
        }
    }
}
