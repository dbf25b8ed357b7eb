/*
 * Immutable value holding a flip transform's rotation, horizontal pivot fraction and depth scale,
 * with value-based equals, hashCode and toString. The constructor's bit mask replaces chosen
 * arguments with defaults. The pivot is always 0.5, and a content alpha of 1.0 appears only as a
 * constant in hashCode and toString.
 */
package app.garravan.reverb.nativeui;


import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class ReverbHomeFlipFrame {
    public final float degrees;
    public final float pivotFractionX;
    public final float depthScale;

    public ReverbHomeFlipFrame(float degrees, float depthScale, int defaults) {
        // Bit 1 forces degrees to 0 and bit 4 forces depthScale to 1; mask 15 sets both, giving
        // (0, 0.5, 1) whatever is passed.
        degrees = (defaults & 1) != 0 ? 0.0f : degrees;
        depthScale = (defaults & 4) != 0 ? 1.0f : depthScale;
        this.degrees = degrees;
        this.pivotFractionX = 0.5f;
        this.depthScale = depthScale;
    }

    @Override
    public final int hashCode() {
        // The constant 1.0f term stands for the fixed contentAlpha, so every instance's hash
        // includes the same offset.
        return Float.hashCode(1.0f) + FileProvider$$ExternalSyntheticOutline0.m(this.depthScale, FileProvider$$ExternalSyntheticOutline0.m(this.pivotFractionX, Float.hashCode(this.degrees) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("ReverbHomeFlipFrame(degrees=").append(this.degrees).append(", pivotFractionX=").append(this.pivotFractionX).append(", depthScale=");
        builder.append(this.depthScale);
        builder.append(", contentAlpha=1.0)");
        return builder.toString();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof ReverbHomeFlipFrame)) {
                return false;
            }
            ReverbHomeFlipFrame reverbHomeFlipFrame = (ReverbHomeFlipFrame) obj;
            // Only degrees, pivotFractionX and depthScale can differ; Float.compare treats NaN as
            // equal to NaN and 0.0 as different from -0.0.
            if (Float.compare(this.degrees, reverbHomeFlipFrame.degrees) != 0 || Float.compare(this.pivotFractionX, reverbHomeFlipFrame.pivotFractionX) != 0 || Float.compare(this.depthScale, reverbHomeFlipFrame.depthScale) != 0 || Float.compare(1.0f, 1.0f) != 0) {
                return false;
            }
        }
        return true;
    }
}
