package app.garravan.reverb;

public final class ProgressiveWaveformAccumulator {
    public final float[] values;
    public final int publishStride;
    public int builtCount;
    public int lastPublishedCount;

    /**
     * A negative size is treated as an empty waveform.
     */
    public ProgressiveWaveformAccumulator(int size) {
        if (size < 0) {
            size = 0;
        }
        values = new float[size];
        // Publish roughly 32 times over the whole waveform.
        int stride = 1;
        if (size != 0) {
            // Ceiling division: size 100 gives a stride of 4, which is 25 publishes.
            int step = (size + 31) / 32;
            if (step >= 1) {
                stride = step;
            }
        }
        publishStride = stride;
    }
}
