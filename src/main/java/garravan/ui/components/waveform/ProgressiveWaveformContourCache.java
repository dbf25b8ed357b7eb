/*
 * Holds per-instance state for contour geometry: a MutatorMutex whose slot starts with a two-point
 * WaveformMorphBasis and an empty float array, plus a data reference and integer fields that all
 * start at zero.
 */
package garravan.ui.components.waveform;

import garravan.ui.foundation.MutatorMutex;

public final class ProgressiveWaveformContourCache {
    public final MutatorMutex geometry;
    public ProgressiveWaveformData data;
    public int widthBits;
    public int heightBits;
    public int pointCount;
    public int coarseBits;
    public int detailBits;
    public int phaseBits;
    public int morphBits;

    public ProgressiveWaveformContourCache() {
        MutatorMutex mutex = new MutatorMutex((byte) 11, false);
        // Passing 0 still yields a two-point basis, because WaveformMorphBasis raises any count
        // below 2.
        WaveformMorphBasis initialBasis = new WaveformMorphBasis(0);
        mutex.setCurrentMutator(initialBasis);
        mutex.setMutex(new float[0]);
        geometry = mutex;
    }
}
