/*
 * Immutable pairing of a coarse and a detail float array, each wrapped together with its own fill
 * count, plus a flag saying whether the detail series is available.
 */
package garravan.ui.components.waveform;

import androidx.core.util.Pools$SimplePool;

public final class ProgressiveWaveformData {
    public final Pools$SimplePool coarse;
    public final Pools$SimplePool detail;
    public final boolean detailAvailable;

    public ProgressiveWaveformData(float[] coarseNalArray, int fillCoarse, float[] detailNalArray, int fillDetail, boolean detailAvailable) {
        this.detailAvailable = detailAvailable;
        this.coarse = new Pools$SimplePool(coarseNalArray, fillCoarse);
        this.detail = new Pools$SimplePool(detailNalArray, fillDetail);
    }
}
