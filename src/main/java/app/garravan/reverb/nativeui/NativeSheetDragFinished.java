/*
 * Cancellation exception with a fixed message that returns itself instead of capturing a stack
 * trace, making it cheap to throw.
 */
package app.garravan.reverb.nativeui;

import java.util.concurrent.CancellationException;

public final class NativeSheetDragFinished extends CancellationException {
    public NativeSheetDragFinished() {
        super("Anchored drag finished");
    }

    public final Throwable fillInStackTrace() {
        return this;
    }
}
