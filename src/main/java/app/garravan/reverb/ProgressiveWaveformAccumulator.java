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

    /**
     * Stores value at index; returns a snapshot once a stride of new buckets (or the last one) is
     * built since the previous snapshot, else null.
     */
    public ProgressiveWaveformSnapshot publish(int index, float value) {
        if (index < 0 || index >= values.length) {
            return null;
        }
        values[index] = value;
        builtCount = Math.max(builtCount, index + 1);
        if (builtCount - lastPublishedCount < publishStride && builtCount != values.length) {
            return null;
        }
        return flush();
    }

    /** A snapshot of the buckets built since the last one, or null when there are none. */
    public ProgressiveWaveformSnapshot flush() {
        if (builtCount == lastPublishedCount) {
            return null;
        }
        lastPublishedCount = builtCount;
        return new ProgressiveWaveformSnapshot(values.clone(), builtCount);
    }
}
