/*
 * Adapts a Kotlin function to a back callback: each back invocation runs the function and discards
 * its result.
 */
package app.garravan.reverb.nativeui;

import android.window.OnBackInvokedCallback;

import kotlin.jvm.functions.Function0;

public final class MenuBackApi33$$ExternalSyntheticLambda3 implements OnBackInvokedCallback {
    public final Function0 f$0;

    public MenuBackApi33$$ExternalSyntheticLambda3(Function0 function) {
        this.f$0 = function;
    }

    public final void onBackInvoked() {
        this.f$0.invoke();
    }
}
