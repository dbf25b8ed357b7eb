/*
 * A cancellation signal for a finished anchored drag; it skips stack capture, so throwing it stays
 * cheap.
 */
package garravan.ui.components;

import java.util.concurrent.CancellationException;

final class NativeSheetDragFinished extends CancellationException {
    public NativeSheetDragFinished() {
        super("Anchored drag finished");
    }

    @Override
    public Throwable fillInStackTrace() {
        return this;
    }
}
