/*
 * Computes a conservative contrast ratio between a packed ARGB color and a pair of backgrounds.
 * Each background is also considered with the indication color layered over it twice at alpha 26.
 * prepareBackground must run first, with indication already set, to fill the background fields.
 * contrastBound then brackets the color's luminance across both backgrounds and compares that
 * range with the background range.
 */
package garravan.ui.components;

public final class NativeBufferSegmentInk {
    public int backgroundDark;
    public int backgroundLight;
    public double backgroundLow;
    public double backgroundHigh;
    public double endpointFloor;
    public int indication;

    /**
     * Per-channel maximum of red, green and blue; the alpha byte of the result is 0.
     */
    public static int channelMaximum(int first, int second) {
        return (Math.max((first >>> 16) & 255, (second >>> 16) & 255) << 16) | (Math.max((first >>> 8) & 255, (second >>> 8) & 255) << 8) | Math.max(first & 255, second & 255);
    }

    public static int channelMinimum(int first, int second) {
        return (Math.min((first >>> 16) & 255, (second >>> 16) & 255) << 16) | (Math.min((first >>> 8) & 255, (second >>> 8) & 255) << 8) | Math.min(first & 255, second & 255);
    }

    // Blends the foreground over the background with the given alpha; the result is opaque.
    public static int composite(int foreground, int background, int alpha) {
        return composite$channel(foreground, alpha, background, 16) | 0xff000000 | composite$channel(foreground, alpha, background, 8) | composite$channel(foreground, alpha, background, 0);
    }

    public static final int composite$channel(int foreground, int alpha, int background, int shift) {
        // Rounded blend per channel; e.g. foreground 255 over background 0 at alpha 128 gives (0 +
        // 32640 + 127) / 255 = 128.
        return ((255 - alpha) * ((background >>> shift) & 255) + ((foreground >>> shift) & 255) * alpha + 127) / 255 << shift;
    }

    public final double contrastBound(int color) {
        int alpha = color >>> 24;
        // The color's own alpha weights the blend, so an opaque color yields the same composite
        // over both backgrounds.
        int compositeDark = composite(color, this.backgroundDark, alpha);
        int compositeLight = composite(color, this.backgroundLight, alpha);
        double low = NativeChoicesKt.bufferSegmentSrgbLuminance(channelMinimum(compositeDark, composite(this.indication, composite(this.indication, compositeDark, 26), 26)));
        double high = NativeChoicesKt.bufferSegmentSrgbLuminance(channelMaximum(compositeLight, composite(this.indication, composite(this.indication, compositeLight, 26), 26)));
        double d = this.backgroundHigh;
        // A color entirely lighter than the background range gets a ratio in (lighter + 0.05) /
        // (darker + 0.05) form. An entirely darker color gets the reverse, and overlapping ranges
        // give 1.
        if (low >= d) {
            return (low + 0.05d) / (d + 0.05d);
        }
        double d2 = this.backgroundLow;
        if (d2 >= high) {
            return (d2 + 0.05d) / (high + 0.05d);
        }
        return 1.0d;
    }

    public final void prepareBackground(long backgrounds) {
        // The upper 32 bits hold the dark background and the lower 32 bits the light one.
        this.backgroundDark = (int) (backgrounds >>> 32);
        this.backgroundLight = (int) (backgrounds & 4294967295L);
        // Low takes the darker channels of the dark background and its indicated version; high
        // takes the lighter channels of the light background and its indicated version.
        this.backgroundLow = NativeChoicesKt.bufferSegmentSrgbLuminance(channelMinimum(this.backgroundDark, composite(this.indication, composite(this.indication, this.backgroundDark, 26), 26)));
        this.backgroundHigh = NativeChoicesKt.bufferSegmentSrgbLuminance(channelMaximum(this.backgroundLight, composite(this.indication, composite(this.indication, this.backgroundLight, 26), 26)));
    }
}
