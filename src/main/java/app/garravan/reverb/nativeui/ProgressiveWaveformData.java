/*
 * Bundles a coarse sample set and a detail sample set with their RangeWaveformPass. Each array is
 * paired with the number of entries built so far, and the samples class copies the array it is
 * given.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.RangeWaveformPass;

public final class ProgressiveWaveformData {
    public final ProgressiveWaveformSamples coarse;
    public final ProgressiveWaveformSamples detail;
    public final RangeWaveformPass pass;

    public ProgressiveWaveformData(
            float[] coarse,
            int builtCoarseCount,
            float[] detail,
            int builtDetailCount,
            RangeWaveformPass pass
    ) {
        this.pass = pass;
        this.coarse = new ProgressiveWaveformSamples(coarse, builtCoarseCount);
        this.detail = new ProgressiveWaveformSamples(detail, builtDetailCount);
    }
}
