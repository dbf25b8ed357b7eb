/*
 * A value type holding three colour ints for the progressive waveform, with field-wise equality so
 * that palettes with the same colours compare equal and hash alike.
 */
package app.garravan.reverb.nativeui;

public final class ProgressiveWaveformPalette {
    public final int primary;
    public final int onSurfaceVariant;
    public final int tertiary;

    public ProgressiveWaveformPalette(int primary, int onSurfaceVariant, int tertiary) {
        this.primary = primary;
        this.onSurfaceVariant = onSurfaceVariant;
        this.tertiary = tertiary;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProgressiveWaveformPalette)) return false;
        ProgressiveWaveformPalette source = (ProgressiveWaveformPalette) other;
        return primary == source.primary
                && onSurfaceVariant == source.onSurfaceVariant
                && tertiary == source.tertiary;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so for (1,2,3) the hash is (1*31+2)*31+3 =
        // 1026.
        return (((Integer.hashCode(primary) * 31) + Integer.hashCode(onSurfaceVariant)) * 31)
                + Integer.hashCode(tertiary);
    }

    @Override
    public String toString() {
        return "ProgressiveWaveformPalette(primary=" + primary + ", onSurfaceVariant=" + onSurfaceVariant + ", tertiary=" + tertiary + ")";
    }
}
