/*
 * Builds and draws a thin highlight band along the top edge of a rounded rectangle, with the band
 * ending in fading tips down each side. update checks the inputs and rebuilds the Path only when
 * the width, clamped radius, color or band thickness changes. It rebuilds the two-gradient shader
 * only when the width, radius or color changes. draw replays the cached path, mirrored vertically
 * when the edge is TOP. The cached fields are shared state between the two calls, so update must
 * run before draw has anything to paint; a cachedWidth of 0 marks the empty state.
 */
package garravan.ui.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.SweepGradient;

import kotlin.ranges.RangesKt;

public final class NativeModalEdgeHighlight {
    /**
     * Color the current path and shader were built for; it is compared in update to decide whether
     * the gradients must be rebuilt.
     */
    public int cachedColor;
    /**
     * Width in pixels of the current path; 0 means nothing is prepared, and draw returns at once.
     */
    public int cachedWidth;
    /**
     * Band thickness in pixels after scaling and ceiling, as used for the current path.
     */
    public float cachedBand;
    /**
     * Corner radius after clamping in update; 0 selects the plain rectangle with no shader.
     */
    public float cachedRadius;
    /**
     * Y coordinate around which draw mirrors the path; update sets it to height for TOP and to 0
     * otherwise.
     */
    public float reflectAtHeight;
    public final Path path = new Path();
    public final Paint paint = new Paint(1);
    /**
     * Reused for both gradient rotations so that no Matrix is allocated per rebuild.
     */
    public final Matrix gradientPhase = new Matrix();

    public final void draw(Canvas canvas) {
        float reflectY;
        if (this.cachedWidth == 0) {
            return;
        }
        reflectY = this.reflectAtHeight;
        Paint paint = this.paint;
        Path path = this.path;
        // For any edge other than TOP the band is drawn where update built it, above y = 0.
        if (reflectY == 0.0f) {
            canvas.drawPath(path, paint);
            return;
        }
        // Flip the highlight vertically around reflectAtHeight.
        int save = canvas.save();
        try {
            // Translating and then scaling by -1 maps a path point y to reflectAtHeight - y, so
            // the band above 0 lands just below height.
            canvas.translate(0.0f, this.reflectAtHeight);
            canvas.scale(1.0f, -1.0f);
            canvas.drawPath(path, paint);
            canvas.restoreToCount(save);
        } catch (Throwable th) {
            canvas.restoreToCount(save);
            throw th;
        }
    }

    public final void update(int newWidth, int height, float radius, float scale, NativeDialogEdge nativeDialogEdge, int color, float bandWidth) {
        float ceil;
        float halfSide;
        float coerceIn;
        float diameter;
        int width = newWidth;
        nativeDialogEdge.getClass();
        int alpha = Color.alpha(color);
        Paint paint = this.paint;
        Path path = this.path;
        // Rejects transparent colors, empty sizes, and band widths or scales that are NaN,
        // infinite or not positive; the abs test is false for NaN as well as for infinity.
        if (alpha == 0 || width <= 0 || height <= 0 || !(Math.abs(bandWidth) <= Float.MAX_VALUE) || bandWidth <= 0.0f || !(Math.abs(scale) <= Float.MAX_VALUE) || scale <= 0.0f || !(Math.abs(radius) <= Float.MAX_VALUE)) {
            // Clearing only when something is cached keeps repeated invalid updates from rewinding
            // the path again.
            if (this.cachedWidth == 0) {
                return;
            }
            this.cachedWidth = 0;
            path.rewind();
            paint.setShader(null);
            return;
        }
        // The band is rounded up to whole pixels and capped at half the shorter side. For example,
        // bandWidth 1.5 at scale 2 gives 3, and a 300 by 100 box caps it at 50, so band is 3.
        ceil = (float) Math.ceil(bandWidth * scale);
        halfSide = Math.min(height, width) / 2.0f;
        float band = Math.min(ceil, (float) Math.ceil(halfSide));
        if (band <= 0.0f) {
            if (this.cachedWidth == 0) {
                return;
            }
            this.cachedWidth = 0;
            path.rewind();
            paint.setShader(null);
            return;
        }
        // The radius is clamped to between 0 and the smaller of half the width and the full
        // height, so the side arcs never cross each other.
        coerceIn = RangesKt.coerceIn(radius, 0.0f, Math.min(width / 2.0f, height));
        this.reflectAtHeight = nativeDialogEdge == NativeDialogEdge.TOP ? height : 0.0f;
        boolean sameShape = width == this.cachedWidth && coerceIn == this.cachedRadius && color == this.cachedColor;
        // A change in band thickness alone rebuilds the path but skips the shader rebuild below,
        // because the gradient centres depend only on the width and the radius.
        if (!sameShape || band != this.cachedBand) {
            this.cachedWidth = width;
            this.cachedRadius = coerceIn;
            this.cachedBand = band;
            this.cachedColor = color;
            path.rewind();
            if (coerceIn == 0.0f) {
                paint.setShader(null);
                paint.setColor(color);
                // With square corners the band is a plain rectangle from -band to 0, filled with
                // the solid color.
                path.addRect(0.0f, -band, width, 0.0f, Path.Direction.CW);
                return;
            } else {
                diameter = 2.0f * coerceIn;
                float rightCenter = width - coerceIn;
                // The outline runs along the outer top edge, round the outer right arc of radius
                // coerceIn + band, down to y = coerceIn, back up the inner right arc, across y =
                // 0, down the inner left arc, and out round the outer left arc.
                path.moveTo(coerceIn, -band);
                path.lineTo(rightCenter, -band);
                path.arcTo((width - diameter) - band, -band, width + band, diameter + band, 270.0f, 90.0f, false);
                path.lineTo(width, coerceIn);
                path.arcTo(width - diameter, 0.0f, width, diameter, 0.0f, -90.0f, false);
                path.lineTo(coerceIn, 0.0f);
                path.arcTo(0.0f, 0.0f, diameter, diameter, 270.0f, -90.0f, false);
                path.lineTo(-band, coerceIn);
                path.arcTo(-band, -band, diameter + band, diameter + band, 180.0f, 90.0f, false);
                path.close();
                if (!sameShape) {
                    // Two rotated sweep gradients, composed with DST_IN, fade the band around the corners.
                    int transparent = color & 0xffffff;
                    // The first gradient is centred on the left corner and runs from the color
                    // with its alpha cleared to the full color; the second is centred on the right
                    // corner.
                    SweepGradient sweepGradient = new SweepGradient(coerceIn, coerceIn, new int[]{transparent, transparent, color, color}, new float[]{0.0f, 0.25f, 0.5f, 1.0f});
                    SweepGradient sweepGradient2 = new SweepGradient(rightCenter, coerceIn, new int[]{-1, -1, 16777215, 16777215}, new float[]{0.0f, 0.5f, 0.75f, 1.0f});
                    Matrix matrix = this.gradientPhase;
                    // SweepGradient angles start on the positive x axis; rotating each gradient 90
                    // degrees about its own centre moves where its ramp begins.
                    matrix.setRotate(90.0f, coerceIn, coerceIn);
                    sweepGradient.setLocalMatrix(matrix);
                    matrix.setRotate(90.0f, rightCenter, coerceIn);
                    sweepGradient2.setLocalMatrix(matrix);
                    // The paint color is set opaque so that the paint alpha does not scale down
                    // the composed shader.
                    paint.setColor(-1);
                    // DST_IN keeps the first gradient, scaled by the second gradient's alpha, so
                    // each side fades on its own corner.
                    paint.setShader(new ComposeShader(sweepGradient, sweepGradient2, PorterDuff.Mode.DST_IN));
                    return;
                }
                return;
            }
        }
    }
}
