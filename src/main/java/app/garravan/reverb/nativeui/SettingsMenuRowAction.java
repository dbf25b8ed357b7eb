/*
 * Binds a one-argument callback to a fixed argument so it can be passed where a no-argument
 * function is expected. Invoking it calls action with that argument and returns Unit.
 */
package app.garravan.reverb.nativeui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SettingsMenuRowAction implements Function0 {
    public final kotlin.jvm.functions.Function1 action;

    public final Object argument;

    public SettingsMenuRowAction(kotlin.jvm.functions.Function1 action, Object argument) {

        this.action = action;

        this.argument = argument;
    }

    @Override()
    public Object invoke() {
        this.action.invoke(this.argument);
        return Unit.INSTANCE;
    }
}
