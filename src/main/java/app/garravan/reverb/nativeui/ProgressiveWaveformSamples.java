/*
 * Keeps its own copy of the sample values plus how many were built. getLastIndex follows the array
 * length, not builtCount, and is -1 for an empty array.
 */
package app.garravan.reverb.nativeui;

import java.util.Arrays;

public final class ProgressiveWaveformSamples {
    public final float[] values;
    public final int builtCount;

    public ProgressiveWaveformSamples(float[] values, int builtCount) {
        this.builtCount = builtCount;
        this.values = Arrays.copyOf(values, values.length);
    }

    public int getLastIndex() {
        return values.length - 1;
    }
}
