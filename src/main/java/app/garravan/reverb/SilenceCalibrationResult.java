/*
 * Immutable record of a finished silence calibration holding the curve points, their sample rate
 * and the measured peaks, with value equality over all three.
 */
package app.garravan.reverb;

import java.util.List;

/** Silence calibration outcome: curve points, sample rate and measured peaks. */
public final class SilenceCalibrationResult {
    public final List<SilencePoint> points;
    public final int sampleRate;
    public final List<Float> peaks;

    public SilenceCalibrationResult(List<SilencePoint> points, int sampleRate, List<Float> peaks) {
        this.points = points;
        this.sampleRate = sampleRate;
        this.peaks = peaks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SilenceCalibrationResult)) return false;
        SilenceCalibrationResult other = (SilenceCalibrationResult) o;
        // Both lists compare element by element through List.equals, so equal contents match
        // regardless of list implementation.
        return points.equals(other.points) && sampleRate == other.sampleRate && peaks.equals(other.peaks);
    }

    @Override
    public int hashCode() {
        int result = points.hashCode();
        result = result * 31 + Integer.hashCode(sampleRate);
        return result * 31 + peaks.hashCode();
    }

    @Override
    public String toString() {
        return "SilenceCalibrationResult(points=" + points + ", sampleRate=" + sampleRate + ", peaks=" + peaks + ")";
    }
}
