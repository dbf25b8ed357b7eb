/*
 * The constructor reads the setting once by invoking readSetting and casting its result to Number.
 * retryDelayMillis starts at 1000 milliseconds.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.ReverbService$$ExternalSyntheticLambda27;

/**
 * Holds the animator duration scale last read through {@code readSetting}.
 */
public final class CachedAnimatorDurationScale {
    public final ReverbService$$ExternalSyntheticLambda27 readSetting;
    public long retryDelayMillis;
    /**
     * Volatile, so a write from one thread is seen by readers on other threads.
     */
    public volatile float value;

    public CachedAnimatorDurationScale(ReverbService$$ExternalSyntheticLambda27 readSetting) {
        this.readSetting = readSetting;
        retryDelayMillis = 1000L;
        value = ((Number) readSetting.invoke()).floatValue();
    }
}
