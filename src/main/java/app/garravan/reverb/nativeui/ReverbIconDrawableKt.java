/*
 * Computes how large to draw a 24dp icon inside a viewport of the given pixel size, and where to
 * place it, returning a ReverbIconFit.
 */
package app.garravan.reverb.nativeui;

import kotlin.math.MathKt;

public abstract class ReverbIconDrawableKt {
        public static final ReverbIconFit fitReverbIcon(float density, int viewportWidth, int viewportHeight) {
                // A zero or negative side yields an all-zero fit rather than dividing by or
                // centering in an empty area.
                if (viewportWidth <= 0 || viewportHeight <= 0) {
                        return new ReverbIconFit(0f, 0f, 0, 0, 0, 0);
                }

                // Scale the 24dp icon to the largest square that fits the viewport, centered.
                float iconSize = 24f * density;
                // Example: density 2 and viewport 100x60 give iconSize 48 and scale min(2.083,
                // 1.25) = 1.25. That makes finalSize 60, cache 60, left round((100-60)/2) = 20 and
                // top 0.
                float scale = Math.min(viewportWidth / iconSize, viewportHeight / iconSize);
                float finalSize = iconSize * scale;
                // finalSize works out to the smaller viewport side, so ceil keeps the integer size
                // from dropping below it when float rounding leaves a fraction.
                int drawableSize = (int) Math.ceil(finalSize);

                return new ReverbIconFit(
                        finalSize,
                        finalSize,
                        drawableSize,
                        drawableSize,
                        MathKt.roundToInt((viewportWidth - MathKt.roundToInt(finalSize)) / 2f),
                        MathKt.roundToInt((viewportHeight - MathKt.roundToInt(finalSize)) / 2f));
        }
}
