/*
 * Fixed indicator style whose width, inset and minimum thumb height are the constants 2, 2 and 24
 * dp, so every instance behaves the same. contentGutterPx turns the width into a pixel gutter for
 * a given density.
 */
package garravan.ui.scroll;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeScrollIndicatorStyle {
    public static final NativeScrollIndicatorStyle Default = new NativeScrollIndicatorStyle();

public final int contentGutterPx(float density) {

    // Infinite, NaN, zero and negative densities all yield 0: infinity is caught here,
    // non-positive values next, and NaN at the later finiteness check on the scaled width.
    if (Math.abs(density) > Float.MAX_VALUE) {
        return 0;
    }
    float widthDp = 2.0f;
    if (density <= 0.0f || !(Math.abs(widthDp) <= Float.MAX_VALUE) || !(Math.abs(2.0f) <= Float.MAX_VALUE)) {
        return 0;
    }
    if (Math.abs(24.0f) <= Float.MAX_VALUE) {
        float scaleWp = widthDp * density;
        if (Math.abs(scaleWp) <= Float.MAX_VALUE && Math.abs(scaleWp) <= Float.MAX_VALUE && Math.abs(density * 24.0f) <= Float.MAX_VALUE) {
            // Twice the thumb width, rounded up, plus one pixel
            double widthPx = scaleWp;
            // Example: density 2.625 gives 5.25, which doubles to 10.5, rounds up to 11, and plus
            // one makes 12 px.
            double next = Math.ceil(widthPx + widthPx) + 1.0d;
            // The clamp keeps the int cast from going past Integer.MAX_VALUE.
            if (next > 2.147483647E9d) {

                next = 2.147483647E9d;
            }

            return (int) next;
        }
        return 0;
    }
    return 0;
}

    @Override
    public final boolean equals(Object other) {
        // The compared constants are always equal, so any two instances are equal.
        return this == other
                || ((other instanceof NativeScrollIndicatorStyle) &&
                Float.compare(2.0f, 2.0f) == 0 &&
                Float.compare(2.0f, 2.0f) == 0 &&
                Float.compare(24.0f, 24.0f) == 0);
    }

    @Override
    public final int hashCode() {
        // The hash is built only from constants, so every instance gets the same hash, which is
        // consistent with equals.
        int m = FileProvider$$ExternalSyntheticOutline0.m(2.0f, Float.hashCode(2.0f) * 31, 31);
        return Float.hashCode(24.0f) + m;
    }

    @Override
    public final String toString() {
        return "NativeScrollIndicatorStyle(widthDp=2.0, rightInsetDp=2.0, minThumbHeightDp=24.0)";
    }
}
