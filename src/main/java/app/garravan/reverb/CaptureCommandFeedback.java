/*
 * Delivers one capture command result, either to a UI callback or to a notify function. Everything
 * runs under this object's monitor, and terminal stays set after the first call, so later calls
 * return at once.
 */
package app.garravan.reverb;

import kotlin.ExceptionsKt;

/**
 * Completes at most once; the UI callback may consume the result, otherwise notify receives it.
 */
public final class CaptureCommandFeedback {
    public kotlin.jvm.functions.Function1<? super ReverbService.UiCaptureCommandResult, Boolean> callback;
    public boolean terminal;

    public final void complete(
        final ReverbService.UiCaptureCommandResult result,
        final boolean unblockUi,
        final kotlin.jvm.functions.Function1<? super ReverbService.UiCaptureCommandResult, kotlin.Unit> notify
    ) {
        synchronized (this) {
            if (terminal) {
                return;
            }
            terminal = true;
            // The callback is detached before it is invoked, so it can never be delivered twice.
            final kotlin.jvm.functions.Function1<? super ReverbService.UiCaptureCommandResult, Boolean> delivered = callback;
            callback = null;
            boolean consumed;
            if (unblockUi && delivered != null) {
                try {
                    consumed = (Boolean) delivered.invoke(result);
                }
                catch (final Throwable error) {
                    try {
                        notify.invoke(result);
                    }
                    catch (final Throwable notifyError) {
                        if (notifyError != error) {
                            ExceptionsKt.addSuppressed(error, notifyError);
                        }
                    }
                    throw error;
                }
            }
            else {
                // Without unblockUi, or with no callback left, the result always goes to notify.
                consumed = false;
            }
            if (!consumed) {
                notify.invoke(result);
            }
        }
    }

}
