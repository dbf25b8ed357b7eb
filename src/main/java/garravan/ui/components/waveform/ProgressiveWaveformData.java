/*
 * Immutable pairing of a coarse and a detail float array, each wrapped together with its own fill
 * count, plus a flag saying whether the detail series is available.
 */
package garravan.ui.components.waveform;

import app.garravan.reverb.nativeui.ProgressiveWaveformSamples;

public final class ProgressiveWaveformData {
    public final ProgressiveWaveformSamples coarse;
    public final ProgressiveWaveformSamples detail;
    public final boolean detailAvailable;

    public ProgressiveWaveformData(float[] coarseNalArray, int fillCoarse, float[] detailNalArray, int fillDetail, boolean detailAvailable) {
        this.detailAvailable = detailAvailable;
        this.coarse = new ProgressiveWaveformSamples(coarseNalArray, fillCoarse);
        this.detail = new ProgressiveWaveformSamples(detailNalArray, fillDetail);
    }
}
