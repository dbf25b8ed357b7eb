/*
 * Pairs an array of waveform values with the count builtCount, with value-style equality, hashing
 * and text output.
 */
package app.garravan.reverb;

import java.util.Arrays;

public final class ProgressiveWaveformSnapshot {
    public final int builtCount;
    public final float[] values;

    public ProgressiveWaveformSnapshot(float[] values, int builtCount) {
        // The array is stored as given, not copied, so later writes to it show through this
        // snapshot.
        this.values = values;
        this.builtCount = builtCount;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ProgressiveWaveformSnapshot) {
            ProgressiveWaveformSnapshot progressiveWaveformSnapshot = (ProgressiveWaveformSnapshot) other;
            // Arrays compare by reference here, so two snapshots are equal only when they share
            // the same array object.
            if (this.values.equals(progressiveWaveformSnapshot.values) && this.builtCount == progressiveWaveformSnapshot.builtCount) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Hash uses the array's contents times 31, plus builtCount.
        return Integer.hashCode(this.builtCount) + (Arrays.hashCode(this.values) * 31);
    }

    public final String toString() {
        return "ProgressiveWaveformSnapshot(values=" + Arrays.toString(this.values) + ", builtCount=" + this.builtCount + ")";
    }
}
