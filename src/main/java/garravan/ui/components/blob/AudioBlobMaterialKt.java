/*
 * Color math for the audio blob. It computes relative luminance from sRGB channels, eases a
 * transition value, blends two colors channel by channel, and tests contrast ratios against 4.5 or
 * 4.6. blobMaterialSample chains these steps: the eased transition picks the text color, then a
 * fill amount blends it toward a muted color.
 */
package garravan.ui.components.blob;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import garravan.ui.components.NativeChoicesKt;

public abstract class AudioBlobMaterialKt {
    public static final double transitionSupportLuminance = audioBlobMaterialLuminance(0xFF757575);
    public static final double rasterDarkInkLuminance = audioBlobMaterialLuminance(0xFF010101);
    public static final double rasterLightInkLuminance = audioBlobMaterialLuminance(0xFFFEFEFE);

    // Relative luminance of an sRGB color.
    public static final double audioBlobMaterialLuminance(int color) {
        // Uses the Rec. 709 weights on linearized red, green and blue; the alpha byte is ignored.
        return (0.2126d * audioBlobMaterialLuminance$linear((color >>> 16) & 255)) + (0.7152d * audioBlobMaterialLuminance$linear((color >>> 8) & 255)) + (0.0722d * audioBlobMaterialLuminance$linear(color & 255));
    }

    // Converts an 8-bit sRGB channel to linear light.
    public static final double audioBlobMaterialLuminance$linear(int channel) {
        double channelValue = channel / 255.0d;
        return channelValue <= 0.04045d ? channelValue / 12.92d : Math.pow((channelValue + 0.055d) / 1.055d, 2.4d);
    }

    public static final float audioBlobColorLife(float transition, float opacity) {
        // Smoothstep of the transition between 0.36 and 0.86, scaled by opacity. Example:
        // transition 0.61 gives 0.5, smoothstep 0.5, so the result is 0.5 × opacity.
        float colorProgress = RangesKt.coerceIn((transition - 0.36f) / 0.5f, 0.0f, 1.0f);
        return colorProgress * colorProgress * (3.0f - (2.0f * colorProgress)) * opacity;
    }

    // Lowest or highest value of one channel across the given colors.
    public static final int audioBlobInkNeedsSupport$channel(boolean takeMinimum, int colorA, int colorB, int colorC, int colorD, boolean skipExtra, int extraColor, int shift) {
        // The maximum always covers the four colors only; extraColor and skipExtra apply only to
        // the minimum.
        if (!takeMinimum) {
            return Math.max(Math.max((colorA >>> shift) & 255, (colorB >>> shift) & 255), Math.max((colorC >>> shift) & 255, (colorD >>> shift) & 255));
        }
        int lowest = Math.min(Math.min((colorA >>> shift) & 255, (colorB >>> shift) & 255), Math.min((colorC >>> shift) & 255, (colorD >>> shift) & 255));
        if (skipExtra) {
            return lowest;
        }
        return Math.min(lowest, (extraColor >>> shift) & 255);
    }

    public static final boolean audioBlobInkNeedsSupport$safe(double backgroundLuminance, float transition, int fillColor, int textColor, boolean darkTarget) {
        // A transition of 1 or more uses textColor directly instead of blending.
        int blendedInk = transition < 1.0f ? blobBlend(transition, fillColor, textColor) : textColor;
        // Each channel is shifted by 2 levels, clamped to 0..255, before luminance is measured.
        // With darkTarget the ink is the numerator of the ratio. Example: ink 1.0 against
        // background 0.1 gives 1.05 / 0.15 = 7, which passes 4.5.
        int sampledInk = -16777216 | (audioBlobInkNeedsSupport$safe$rasterChannel(blendedInk, 16, darkTarget) << 16) | (audioBlobInkNeedsSupport$safe$rasterChannel(blendedInk, 8, darkTarget) << 8) | audioBlobInkNeedsSupport$safe$rasterChannel(blendedInk, 0, darkTarget);
        double inkLuminance = audioBlobMaterialLuminance(sampledInk);
        return darkTarget ? (inkLuminance + 0.05d) / (backgroundLuminance + 0.05d) >= 4.5d : (backgroundLuminance + 0.05d) / (inkLuminance + 0.05d) >= 4.5d;
    }

    // gray * 65793 repeats an 8-bit gray level into all three color channels.
    public static final boolean audioBlobSupportInLayer$meetsContrast(double backgroundLuminance, float transition, int fillColor, int gray, boolean darkTarget) {
        double inkLuminance = audioBlobMaterialLuminance(blobBlend(transition, fillColor, gray * 65793 | -16777216));
        // Uses the same ratio orientation as the check above, but with a 4.6 threshold and no
        // channel shift.
        return darkTarget ? (inkLuminance + 0.05d) / (backgroundLuminance + 0.05d) >= 4.6d : (backgroundLuminance + 0.05d) / (inkLuminance + 0.05d) >= 4.6d;
    }

    public static final int audioBlobInkNeedsSupport$safe$rasterChannel(int color, int shift, boolean darkTarget) {
        // Example: channel 1 with darkTarget becomes -1 and is clamped to 0.
        return RangesKt.coerceIn(((color >>> shift) & 255) + (darkTarget ? -2 : 2), 0, 255);
    }

    /**
     * transition 0 returns lightInk and 1 returns darkInk, with alpha forced opaque. Example:
     * channels 200 and 100 at 0.25 give 175.
     */
    public static final int blobBlend(float transition, int lightInk, int darkInk) {
        return -16777216 | (blobBlend$channel(lightInk, transition, darkInk, 16) << 16) | (blobBlend$channel(lightInk, transition, darkInk, 8) << 8) | blobBlend$channel(lightInk, transition, darkInk, 0);
    }

    public static final int blobBlend$channel(int lightInk, float transition, int darkInk, int shift) {
        return MathKt.roundToInt(((darkInk >>> shift) & 255) * transition + (1.0f - transition) * ((lightInk >>> shift) & 255));
    }

    public static final int blobMaterialSample(int darkInk, int lightInk, float transition, float opacity, float luminance, boolean reducedMotion, float colorMotion) {
        float colorProgress = audioBlobColorLife(transition, opacity);
        int textColor = blobBlend(colorProgress, lightInk, darkInk);
        // The fill amount is the product of the clamped luminance, opacity and the drain weight.
        // With reduced motion the color-progress factor is left out.
        float fillLife = RangesKt.coerceIn(luminance, 0.0f, 1.0f) * opacity * NativeChoicesKt.silenceBlobDrainWeight(colorMotion) * (reducedMotion ? 1.0f : colorProgress);
        // Reduced motion mutes darkInk instead of the blended text color.
        int mutedLife = NativeChoicesKt.silenceBlobMutedColor(reducedMotion ? darkInk : textColor);
        return blobBlend(fillLife, textColor, mutedLife);
    }
}
