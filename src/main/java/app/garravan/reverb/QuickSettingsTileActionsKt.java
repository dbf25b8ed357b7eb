/*
 * Static helpers for quick settings tiles: one turns a retention setting into a capacity in
 * seconds for a buffer slot, the other walks a context's wrapper chain to find its Activity.
 */
package app.garravan.reverb;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;


public abstract class QuickSettingsTileActionsKt {
public static final Double readTileCapacities$lambda$0$retained(RetentionConfiguration $retention, int $channelCount, int $sampleRate, PcmSampleFormat $format, ReverbService.BufferSlot $slot) {
    // Ordinal 0 sizes retention in bytes, so dividing by bytes per second gives seconds. With 2
    // channels, 48000 Hz and 2 bytes per sample that is 192000 bytes per second, and 1920000 bytes
    // gives 10.0. Ordinal 1 stores seconds directly. A zero or negative size yields null in both
    // cases.
    switch ($retention.getMode().ordinal()) {
        case 0:
            long bytesCapacity = $slot == ReverbService.BufferSlot.LOOPING ? $retention.getLoopingSizeBytes() : $retention.getOneShotSizeBytes();
            double d = (double) $channelCount * $sampleRate * $format.getBytesPerSample();
            return bytesCapacity > 0L && d > 0.0d ? Double.valueOf(bytesCapacity / d) : null;
        case 1:
            long seconds2 = $slot == ReverbService.BufferSlot.LOOPING ? $retention.getLoopingSeconds() : $retention.getOneShotSeconds();
            return seconds2 <= 0 ? null : Double.valueOf((double) seconds2);
        default:
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
            return null;
    }
}

public static final Activity quickTileActivity(Context $this$quickTileActivity) {
    Context c = $this$quickTileActivity;
    if (c instanceof Activity) {
        return (Activity) c;
    }
    if (!(c instanceof ContextWrapper)) {
        return null;
    }
    Context context = ((ContextWrapper) c).getBaseContext();
    // Recursion stops when getBaseContext returns null or returns the wrapper itself, which would
    // otherwise loop forever.
    return (context == c ? null : context) != null ? quickTileActivity((Context) context) : null;
}
}
