/*
 * Registers a back callback on the given dispatcher with priority 1000000; higher priorities
 * receive back first.
 */
package app.garravan.reverb.nativeui;

import android.window.OnBackInvokedDispatcher;

public abstract class MenuBackApi33$$ExternalSyntheticApiModelOutline1 {
    public static void m(OnBackInvokedDispatcher dispatcher, MenuBackApi33$$ExternalSyntheticLambda3 callback) {
        dispatcher.registerOnBackInvokedCallback(1000000, callback);
    }
}
