/*
 * Sends the service an apply-settings action through startService on the application context, so
 * the service reloads the committed settings.
 */
package app.garravan.reverb;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import android.content.Context;
import android.content.Intent;


public abstract class SettingsRuntimeApplyKt {
    public static void startCommittedSettingsRuntimeReload(final Context context) {
        final Context applicationContext = context.getApplicationContext();

        /* Ask the running service to reload the committed settings. */
        if (applicationContext.startService(
            new Intent(applicationContext, ReverbService.class)
                .setAction("app.garravan.reverb.APPLY_SETTINGS")
        ) != null) {
            // startService returns null when the service cannot be found, so only a non-null
            // component ends the call here.
            return;
        }
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Service start returned no component");
    }
}
