/*
 * Estimates the WCAG-style contrast between a colour and a background once both are blended over
 * an opaque field, allowing for up to two layers of the indication colour at alpha 26. Set field
 * and indication first. prepareBackground then fixes the background and its luminance range.
 * contrastBound then compares a source colour's luminance range against that range. Overlapping
 * ranges count as contrast 1.0.
 */
package app.garravan.reverb.nativeui;

import androidx.core.graphics.ColorUtils;

/** HomeBufferInk estimates the contrast of colors composited over a prepared background. */
public final class HomeBufferInk {
    public int field;
    public int background;
    public int indication;
    public double backgroundHigh;
    public double backgroundLow;
    public double targetFloor;
    public double endpointFloor;

    public static int composite(int forground, int background, int targetAlpha) {
        return (composite$channel(forground, targetAlpha, background, 16) | (int) 255 << 24) | composite$channel(forground, targetAlpha, background, 8) | (composite$channel(forground, targetAlpha, background, 0));
    }

    /**
     * Blends one 8-bit channel with rounding: a foreground of 255 over 0 at alpha 26 gives (6630 +
     * 127) / 255 = 26.
     */
    public static final int composite$channel(int forground, int targetAlpha, int background, int shift) {
        int targetChannel = forground >>> shift & 255;
        int fieldChannel = background >>> shift & 255;
        return (targetChannel * targetAlpha + fieldChannel * (255 - targetAlpha) + 127) / 255 << shift;
    }

    /**
     * The per-channel results carry no alpha bits; only red, green and blue are kept.
     */
    public static int channelMaximum(int first, int second) {
        int red = Math.max(first >>> 16 & 255, second >>> 16 & 255);
        int green = Math.max(first >>> 8 & 255, second >>> 8 & 255);
        int blue = Math.max(first & 255, second & 255);
        return (red << 16) | (green << 8) | blue;
    }

    public static int channelMinimum(int first, int second) {
        int red = Math.min(first >>> 16 & 255, second >>> 16 & 255);
        int green = Math.min(first >>> 8 & 255, second >>> 8 & 255);
        int blue = Math.min(first & 255, second & 255);
        return (red << 16) | (green << 8) | blue;
    }

    public final double contrastBound(int source) {
        int foreground25 = composite(source, this.background, source >>> 24 & 255);
        // Stacks the indication colour once and then twice over the composited source, so the two
        // extremes bound any state between no and double indication.
        int foreground14 = composite(this.indication, foreground25, 26);
        int foreground = composite(this.indication, foreground14, 26);
        double foregroundLow = ColorUtils.calculateLuminance(channelMinimum(foreground25, foreground));
        double foregroundHigh = ColorUtils.calculateLuminance(channelMaximum(foreground25, foreground));
        // A ratio is only returned when one range lies wholly above the other; for example,
        // foreground luminance 1.0 over background high 0.0 gives 1.05 / 0.05 = 21.
        if (foregroundLow >= this.backgroundHigh) {
            return (foregroundLow + 0.05) / (this.backgroundHigh + 0.05);
        }
        return this.backgroundLow >= foregroundHigh ? (this.backgroundLow + 0.05) / (foregroundHigh + 0.05) : 1.0;
    }

    public final void prepareBackground(int targetBackground) {
        // The target's own alpha decides how much of the field shows through, and the result is
        // opaque.
        this.background = composite(targetBackground, this.field, targetBackground >>> 24 & 255);
        int underIndication = composite(this.indication, this.background, 26);
        int clear = composite(this.indication, underIndication, 26);
        this.backgroundLow = ColorUtils.calculateLuminance(channelMinimum(this.background, clear));
        this.backgroundHigh = ColorUtils.calculateLuminance(channelMaximum(this.background, clear));
    }
}
