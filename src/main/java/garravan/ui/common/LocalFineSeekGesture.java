/*
 * Guards a gesture with a one-way terminal flag and a check that runs before every action: perform
 * may run any number of actions, finish runs one last action, and cancel ends the gesture with
 * onCancel(true). Once terminal, finish and perform return false without acting and cancel does
 * nothing.
 */
package garravan.ui.common;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.components.SheetRootLambda0;

public final class LocalFineSeekGesture implements UiInputGesture {
    public final SheetRootLambda0 interactionAllowed;
    public final Function1 onCancel;
    public boolean terminal;

    public LocalFineSeekGesture(
            SheetRootLambda0 interactionAllowed,
            Function1 onCancel
    ) {
        super();
        this.interactionAllowed = interactionAllowed;
        this.onCancel = onCancel;
    }

    @Override
    public final boolean finish(Function0 action) {
        if (terminal) {
            return false;
        }
        // A refused check cancels first, so onCancel still fires at most once.
        if (!(Boolean) interactionAllowed.invoke()) {
            cancel();
            return false;
        }

        // Marked terminal before the action runs, so calls made from inside it are rejected.
        terminal = true;
        action.invoke();
        return true;
    }

    @Override
    public final boolean perform(Function0 action) {
        if (terminal) {
            return false;
        }
        if (!(Boolean) interactionAllowed.invoke()) {
            cancel();
            return false;
        }

        action.invoke();
        return true;
    }

    @Override
    public final void cancel() {
        if (terminal) {
            return;
        }

        terminal = true;
        onCancel.invoke(Boolean.TRUE);
    }
}
