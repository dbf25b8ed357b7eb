/*
 * Keeps the paint and bounds for a rounded outline, recomputed by update from the size, the
 * density and the corner radius.
 */
package garravan.ui.components;

import android.graphics.Paint;
import android.graphics.RectF;

import garravan.ui.geometry.RoundedGroupGeometry;
import garravan.ui.graphics.Matrix;

public final class MarkPlateOutline {
    public final int color;
    public final Paint paint;
    public final float widthDp;
    public final RectF bounds;
    public float radius;

    public MarkPlateOutline(float widthDp, int color) {
        this.color = color;
        this.widthDp = widthDp;
        Paint p = new Paint(7);
        p.setColor(color);
        this.paint = p;
        this.bounds = new RectF();
    }

    public final void update(float width, float height, float density, float cornerRadiusPixels) {
        // The corner radius arrives in pixels and is divided by density so the geometry call
        // receives it in dp, as it does widthDp.
        RoundedGroupGeometry geometry = Matrix.roundedGroupGeometry(width, height, density, cornerRadiusPixels / density, this.widthDp);
        float strokeWidth = geometry.strokeWidth;
        Paint paint = this.paint;
        paint.setStrokeWidth(strokeWidth);
        RectF bounds = this.bounds;
        bounds.set(0.0f, 0.0f, width, height);
        // A border drawn as a fill covers the whole bounds with the plain radius.
        if (geometry.fillBorder) {
            paint.setStyle(Paint.Style.FILL);
            this.radius = geometry.radius;
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        this.radius = geometry.strokeRadius;
        // Insetting by half the stroke keeps the stroke inside the view. For example, a width of
        // 100 and a stroke of 2 give bounds from 1 to 99.
        float inset = strokeWidth / 2.0f;
        bounds.inset(inset, inset);
    }
}
