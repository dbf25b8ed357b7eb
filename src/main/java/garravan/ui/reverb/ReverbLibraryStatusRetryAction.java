/*
 * A Function0 handed to the status column that, whatever its kind, calls the view's current retry
 * callback and returns Unit. Because retry is read at call time, an action created by an earlier
 * bind runs the callback set by the latest one.
 */
package garravan.ui.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReverbLibraryStatusRetryAction implements Function0 {
    public final byte kind;
    public final ReverbLibraryStatusView view;

    public ReverbLibraryStatusRetryAction(ReverbLibraryStatusView view, byte kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        byte kind = this.kind;
        Unit unit = Unit.INSTANCE;
        ReverbLibraryStatusView view = this.view;
        switch (kind) {
        case 0:
            view.retry.invoke();
            return unit;
        case 1:
            view.retry.invoke();
            return unit;
        default:
            view.retry.invoke();
            return unit;
        }
    }
}
