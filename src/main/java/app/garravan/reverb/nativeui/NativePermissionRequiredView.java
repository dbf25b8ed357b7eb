/*
 * Permission-required screen that adds nothing to ReverbPermissionRequiredView and passes the
 * context, host, environment and both callbacks straight to its constructor.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;


import kotlin.jvm.functions.Function0;

import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.home.ReverbPermissionRequiredView;

public final class NativePermissionRequiredView extends ReverbPermissionRequiredView {
    public NativePermissionRequiredView(Context context, NativeMaterialButtonHost host, ReverbEnvironment environment, Function0 callback, kotlin.jvm.functions.Function0<?> screenCallback) {
        super(context, host, environment, callback, screenCallback);
    }
}
