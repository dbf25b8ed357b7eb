/*
 * View and motion helpers: an exact measure spec, a commit duration that shrinks as back-gesture
 * progress grows, and an in-place conversion of an android Matrix into a 16-float matrix.
 */
package app.garravan.reverb;

import android.graphics.Matrix;
import android.view.View;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public abstract class PredictiveBackMotionKt {
    public static final int libraryRootExact(int size) {
        // 1073741824 is 1 << 30, which is View.MeasureSpec.EXACTLY. Negative sizes are clamped to
        // 0.
        return View.MeasureSpec.makeMeasureSpec(size < 0 ? 0 : size, 1073741824);
    }

    public static final int predictiveBackCommitDurationMillis(float progress) {
        float remaining = 1.0f - RangesKt.coerceIn(progress, 0.0f, 1.0f);
        if (remaining <= 0.0f) {
            return 0;
        }
        // The remaining fraction scales a 220 ms maximum. For example, progress 0.5 gives 110 ms.
        int roundToInt = MathKt.roundToInt(remaining * 220.0f);
        // Progress 0.999 rounds to 0 ms, so the result is raised to 1. Only full progress returns
        // 0.
        if (roundToInt >= 1) {
            return roundToInt;
        }
        return 1;
    }

    // Expands a 3x3 android Matrix into a 4x4 column-major matrix in the same array.
    public static final void setFrom_g6vkTQc(float[] values, Matrix matrix) {
        // values must hold at least 16 floats. getValues fills the first nine in row-major order,
        // so all nine are read into locals before any slot is overwritten.
        matrix.getValues(values);
        float scaleX = values[0];
        float skewX = values[1];
        float translateX = values[2];
        float skewY = values[3];
        float scaleY = values[4];
        float translateY = values[5];
        float perspective0 = values[6];
        float perspective1 = values[7];
        float perspective2 = values[8];
        // The 3x3 entries move into column-major positions, and the z row and column are set to
        // identity.
        values[0] = scaleX;
        values[1] = skewY;
        values[2] = 0.0f;
        values[3] = perspective0;
        values[4] = skewX;
        values[5] = scaleY;
        values[6] = 0.0f;
        values[7] = perspective1;
        values[8] = 0.0f;
        values[9] = 0.0f;
        values[10] = 1.0f;
        values[11] = 0.0f;
        values[12] = translateX;
        values[13] = translateY;
        values[14] = 0.0f;
        values[15] = perspective2;
    }
}
