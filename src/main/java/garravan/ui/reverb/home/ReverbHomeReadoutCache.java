/*
 * Mutable holder for a cached readout and the inputs it was built from. The constructor sets only
 * isTimePrimary and an empty disabledLabel, so cached and mode start null, disabled false, and
 * secondsBits and bytes zero.
 */
package garravan.ui.reverb.home;

import app.garravan.reverb.nativeui.HomeReadoutCacheKt$HomeReadoutCache$2;
import app.garravan.reverb.nativeui.HomeReadoutCacheKt$HomeReadoutCache$3;

import garravan.ui.graphics.NoiseTextureFunction2;

public final class ReverbHomeReadoutCache {
    public ReverbHomeReadout cached;
    public boolean disabled;
    public String disabledLabel;
    public int secondsBits;
    public long bytes;
    public Object mode;
    public final NoiseTextureFunction2 isTimePrimary;

    public ReverbHomeReadoutCache(NoiseTextureFunction2 isTimePrimary) {
        // Loads the default readout singletons.
        HomeReadoutCacheKt$HomeReadoutCache$2 secondDefault = HomeReadoutCacheKt$HomeReadoutCache$2.INSTANCE;
        // Both defaults are read into locals that nothing else here uses.
        HomeReadoutCacheKt$HomeReadoutCache$3 thirdDefault = HomeReadoutCacheKt$HomeReadoutCache$3.INSTANCE;
        this.isTimePrimary = isTimePrimary;
        // Starts empty rather than null, so reads never see null before a value is assigned.
        this.disabledLabel = "";
    }
}
