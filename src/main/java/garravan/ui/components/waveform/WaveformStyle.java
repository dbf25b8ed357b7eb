/*
 * Immutable set of four colour ints for the waveform. In the shown code, markers use emphasisColor
 * when active and markerColor otherwise, and the playhead uses markerColor. equals compares all
 * four values, hashCode folds in all four, and toString lists them, so styles built from the same
 * colours are interchangeable.
 */
package garravan.ui.components.waveform;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class WaveformStyle {
    public final int bodyColor;
    public final int trackColor;
    public final int emphasisColor;
    public final int markerColor;

    public WaveformStyle(int bodyColor, int trackColor, int emphasisColor, int markerColor) {
        this.bodyColor = bodyColor;
        this.trackColor = trackColor;
        this.emphasisColor = emphasisColor;
        this.markerColor = markerColor;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WaveformStyle)) return false;

        WaveformStyle o = (WaveformStyle) other;
        return this.bodyColor == o.bodyColor &&
         this.trackColor == o.trackColor &&
         this.emphasisColor == o.emphasisColor &&
         this.markerColor == o.markerColor;
    }

    /**
     * Starts from bodyColor and combines each later field with a multiplier of 31, in the same
     * order equals checks them.
     */
    public final int hashCode() {
        int bc = Integer.hashCode(this.bodyColor);
        bc = FileProvider$$ExternalSyntheticOutline0.m(this.trackColor, bc * 31, 31);
        bc = FileProvider$$ExternalSyntheticOutline0.m(this.emphasisColor, bc, 31);
        return Integer.hashCode(this.markerColor) + bc;
    }

    public final String toString() {
        return "WaveformStyle(bodyColor=" + this.bodyColor +
         ", trackColor=" + this.trackColor +
         ", emphasisColor=" + this.emphasisColor +
         ", markerColor=" + this.markerColor + ")";
    }
}
