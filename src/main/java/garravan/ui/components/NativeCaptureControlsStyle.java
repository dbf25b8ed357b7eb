/*
 * Fixed style for capture controls. Its dp sizes, camera depth and disabled alphas are constants
 * rather than fields. Default is the shared instance built at class load. Since equals and
 * hashCode use only constants, every instance equals every other and all share one hash code.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;
import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

public final class NativeCaptureControlsStyle {
    public static final NativeCaptureControlsStyle Default;

    static {
        NativeCaptureControlsStyle nativeCaptureControlsStyle = new NativeCaptureControlsStyle();
        // 24.0 is finite, so this requirement always passes and Default is always assigned.
        if (Math.abs(24.0f) > Float.MAX_VALUE) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
        }
        Default = nativeCaptureControlsStyle;
    }

    public final boolean equals(Object obj) {
        return this == obj || ((obj instanceof NativeCaptureControlsStyle) && Float.compare(24.0f, 24.0f) == 0 && Float.compare(0.28f, 0.28f) == 0 && Float.compare(0.38f, 0.38f) == 0);
    }

    public final int hashCode() {
        // The integers here are the nine dp values toString lists, in the same order, followed by
        // the camera depth and the two alphas.
        int result = Integer.hashCode(256) * 31;
        result = FileProvider$$ExternalSyntheticOutline0.m(112, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(242, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(54, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(6, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(70, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(8, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(54, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(25, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(24.0f, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(0.28f, result, 31);
        return Float.hashCode(0.38f) + result;
    }

    public final String toString() {
        return "NativeCaptureControlsStyle(widthDp=256, heightDp=112, selectorWidthDp=242, selectorHeightDp=54, selectorSpacingDp=6, actionHeightDp=70, actionSpacingDp=8, actionSizeDp=54, actionGlyphSizeDp=25, actionCameraDepth=24.0, disabledActionInkAlpha=0.28, disabledActionRippleAlpha=0.38)";
    }
}
