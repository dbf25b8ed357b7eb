/*
 * Immutable trio of ints named accent, ink and muted, compared by value across all three.
 */
package garravan.ui.reverb.settings;

public final class ReverbCalibrationGraphPalette {

    public final int accent;

    public final int ink;

    public final int muted;

    public ReverbCalibrationGraphPalette(
        final int accent,
        final int ink,
        final int muted
    ) {
        this.accent = accent;
        this.ink = ink;
        this.muted = muted;
    }

    @Override
    public boolean equals(
        final Object o
    ) {
        if (this == o) return true;
        if (!(o instanceof ReverbCalibrationGraphPalette)) return false;
        final ReverbCalibrationGraphPalette palette = (ReverbCalibrationGraphPalette) o;
        if (this.accent != palette.accent) return false;
        if (this.ink != palette.ink) return false;
        return this.muted == palette.muted;
    }

    @Override
    public int hashCode() {
        // Example: accent 1, ink 2 and muted 3 give (1 * 31 + 2) * 31 + 3 = 1026. Larger values
        // overflow and wrap, and the hash still agrees with equals.
        int result = Integer.hashCode(this.accent);
        result = 31 * result + Integer.hashCode(this.ink);
        return 31 * result + Integer.hashCode(this.muted);
    }

    @Override
    public String toString() {
        // Appends the raw ints in decimal, so the output reads like
        // ReverbCalibrationGraphPalette(accent=1, ink=2, muted=3).
        final StringBuilder sb = new StringBuilder(96);
        sb.append("ReverbCalibrationGraphPalette");
        sb.append('(');
        sb.append("accent");
        sb.append('=').append(this.accent).append(", ");
        sb.append("ink");
        sb.append('=').append(this.ink).append(", ");
        sb.append("muted");
        sb.append('=').append(this.muted);
        sb.append(')');
        return sb.toString();
    }
}
