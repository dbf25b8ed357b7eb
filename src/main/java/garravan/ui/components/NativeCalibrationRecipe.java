/*
 * Describes calibration visuals as fixed constants: text sizes, radii, strokes, dial sizes,
 * opacities and a 900 ms held pulse, as toString names them. It also holds one actionSurface
 * button style. The constants live only inside equals, hashCode and toString, so changing a value
 * means editing all three in step. Default is a shared instance, and any new instance adds only
 * another actionSurface.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeCalibrationRecipe {
    public static final NativeCalibrationRecipe Default = new NativeCalibrationRecipe();

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeCalibrationRecipe)) {
            return false;
        }
        NativeCalibrationRecipe nativeCalibrationRecipe = (NativeCalibrationRecipe) obj;
        // Each Float.compare here compares a constant with itself and always returns 0, so
        // equality rests entirely on actionSurface.equals.
        if (Float.compare(11.0f, 11.0f) != 0 || Float.compare(12.0f, 12.0f) != 0 || Float.compare(5.0f, 5.0f) != 0 || Float.compare(7.0f, 7.0f) != 0 || Float.compare(14.0f, 14.0f) != 0 || Float.compare(2.0f, 2.0f) != 0 || Float.compare(32.0f, 32.0f) != 0 || Float.compare(104.0f, 104.0f) != 0 || Float.compare(64.0f, 64.0f) != 0 || Float.compare(12.0f, 12.0f) != 0 || Float.compare(3.0f, 3.0f) != 0 || Float.compare(5.0f, 5.0f) != 0 || Float.compare(48.0f, 48.0f) != 0 || !this.actionSurface.equals(nativeCalibrationRecipe.actionSurface) || Float.compare(0.22f, 0.22f) != 0 || Float.compare(0.12f, 0.12f) != 0 || Float.compare(0.06f, 0.06f) != 0 || Float.compare(0.38f, 0.38f) != 0) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The constants enter in the order toString lists them. actionSurface's hash is added to
        // the running value after the 48.0 target size.
        int result = Float.hashCode(11.0f) * 31;
        result = FileProvider$$ExternalSyntheticOutline0.m(12.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(5.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(7.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(14.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(2.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(32.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(104.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(64.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(12.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(3.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(5.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(48.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(0.22f, (this.actionSurface.hashCode() + result) * 31, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(0.12f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(0.06f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(0.38f, result, 31);
        // Long.hashCode(900L) is 900, the heldPulseMillis value that toString reports.
        return Long.hashCode(900L) + result;
    }

    public final String toString() {
        return "NativeCalibrationRecipe(tickTextSp=11.0, valueTextSp=12.0, pointRadiusDp=5.0, selectedPointRadiusDp=7.0, selectionHaloRadiusDp=14.0, curveStrokeDp=2.0, pointHitRadiusDp=32.0, dialWidthDp=104.0, dialHeightDp=64.0, dialFocusRadiusDp=12.0, dialStrokeDp=3.0, dialBeadRadiusDp=5.0, actionMinTargetDp=48.0, actionSurface="
                + this.actionSurface
                + ", progressOpacity=0.22, actionOpacity=0.12, disabledActionOpacity=0.06, disabledActionContentOpacity=0.38, heldPulseMillis=900)";
    }

    public NativeCalibrationRecipe() {
    }

    /**
     * Built on each construction, so every instance owns a separate but identically configured
     * style. Because equals and hashCode depend only on this field, two instances match exactly
     * when their actionSurface styles do.
     */
    public final NativeMaterialButtonStyle actionSurface = new NativeMaterialButtonStyle((byte) 12, 8, 58, 40, 20, 7, null, false, false, true);

}
