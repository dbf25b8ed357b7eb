/*
 * Builds an ordered list of intents for this package's battery and power settings screens, then
 * starts the first one that launches without throwing.
 */
package app.garravan.reverb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class BatteryOptimizationKt {
    /**
     * Tries the battery-related settings screens in turn, most specific first, and returns whether
     * one of them could be opened.
     */
    public static final boolean openBatteryOptimizationReview(Context context) {
        List<Intent> intents = new ArrayList<>();
        // The direct exemption request is added only while the app is not yet ignoring battery
        // optimizations.
        if (!RecorderPreferences.isIgnoringBatteryOptimizations(context)) {
            Intent request = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            request.setData(Uri.parse("package:" + context.getPackageName()));
            intents.add(request);
        }
        Intent usageDetail = new Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL");
        usageDetail.setData(Uri.parse("package:" + context.getPackageName()));
        // Both extra spellings carry the package name, so a screen that reads either key finds it.
        usageDetail.putExtra("package_name", context.getPackageName());
        usageDetail.putExtra("packageName", context.getPackageName());
        intents.add(usageDetail);
        Intent appDetails = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        appDetails.setData(Uri.fromParts("package", context.getPackageName(), null));
        intents.add(appDetails);
        // These last two general screens carry no package, so they are reached only after every
        // package-specific screen fails.
        intents.add(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        intents.add(new Intent("android.settings.BATTERY_SAVER_SETTINGS"));
        for (Intent intent : intents) {
            // Any throwable from startActivity, such as when no activity handles the intent, is
            // swallowed and the next intent is tried.
            try {
                context.startActivity(intent);
                return true;
            } catch (Throwable e) {
                // fall through to the next screen
            }
        }
        return false;
    }
}
