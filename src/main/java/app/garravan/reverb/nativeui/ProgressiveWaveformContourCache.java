/*
 * Holds one reusable waveform geometry along with the data and the integer keys it was last built
 * from; the class has no logic of its own.
 */
package app.garravan.reverb.nativeui;

public final class ProgressiveWaveformContourCache {
    public final ProgressiveWaveformGeometry geometry = new ProgressiveWaveformGeometry();
    public ProgressiveWaveformData data;
    public int coarseBits;
    public int detailBits;
    public int pointCount;
    public int morphBits;
    public int widthBits;
    public int heightBits;
    public int phaseBits;
}
