/*
 * Holds the size, radii and reusable paths of a rounded group shape, which callers set through its
 * public mutable fields. The shape answers pointer hit tests and draws its fill with the cheapest
 * call its radii allow. The touchPoint and intersection paths are scratch space used during hit
 * testing. By default the stroke is 1 wide and the corners are marked as fitting.
 */
package garravan.ui.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class JoinedGroupShape {
    public final RectF bounds;
    public final Paint paint;
    public final Path fill;
    public final Path border;
    public final RectF arc;
    public final Path touchPoint;
    public final Path intersection;
    public final float[] radii;
    public float height;
    public float width;
    public float strokeWidth;
    public float topRadius;
    public float bottomRadius;
    public boolean borderIsFill;
    public boolean cornersFit;
    public NativeGroupEdges edges;

    public JoinedGroupShape() {
        this.strokeWidth = 1.0f;
        this.edges = new NativeGroupEdges(12, true, true, false, false);
        this.cornersFit = true;
        this.bounds = new RectF();
        this.fill = new Path();
        this.border = new Path();
        this.arc = new RectF();
        this.touchPoint = new Path();
        this.intersection = new Path();
        this.radii = new float[8];
        Paint p = new Paint(7);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.BUTT);
        this.paint = p;
    }

    public final boolean acceptsPointer(float x, float y, boolean expandToMinimum, float minimumSize) {
        boolean hit = false;
        float width = this.width;
        float height = this.height;
        // The abs checks reject NaN and infinite coordinates, and the bounds are half-open, so x
        // == width misses.
        if (Math.abs(x) <= Float.MAX_VALUE && Math.abs(y) <= Float.MAX_VALUE && !(x < 0.0f) && !(x >= width)
                && !(y < 0.0f) && !(y >= height)) {
            // When the corners don't fit, the exact fill path decides the hit, testing a square
            // 0.01 wide around the pointer.
            if (!this.cornersFit) {
                // Intersect a tiny square around the pointer with the fill path
                Path touchPoint = this.touchPoint;
                touchPoint.rewind();
                touchPoint.addRect(x - 0.005f, y - 0.005f, x + 0.005f, y + 0.005f, Path.Direction.CCW);
                Path intersection = this.intersection;
                intersection.op(this.fill, touchPoint, Path.Op.INTERSECT);
                hit = !intersection.isEmpty();
                // Both scratch paths are rewound so the next test starts empty.
                intersection.rewind();
                touchPoint.rewind();
            } else {
                // Outside the straight parts the pointer has to lie within the corner's circle
                float topRadius = this.topRadius;
                // Points above topRadius use the top corner circle; all others use the bottom
                // corner circle, centered at height - bottomRadius.
                float radius = y < topRadius ? topRadius : this.bottomRadius;
                float centerY = y < topRadius ? topRadius : height - this.bottomRadius;
                if (!(y < topRadius) && !(y > centerY)) {
                    hit = true;
                } else {
                    float centerX = x < radius ? radius : width - radius;
                    // Between the two corner columns the edge is straight, so any point inside
                    // counts.
                    if (!(x < radius) && !(x > centerX)) {
                        hit = true;
                    } else {
                        float dx = x - centerX;
                        float dy = y - centerY;
                        float radiusSquared = radius * radius;
                        // This is dx² + dy² ≤ r². For example, with a height of 100 and a
                        // bottomRadius of 8, the point (3, 95) gives 25 + 9 = 34 ≤ 64 and hits,
                        // while (1, 99) gives 49 + 49 = 98 and misses.
                        hit = dy * dy / radiusSquared + dx * dx / radiusSquared <= 1.0f;
                    }
                }
            }
        }
        if (hit) {
            return true;
        }
        // A missed point can still be accepted when the shape is smaller than minimumSize along
        // either axis. The grown area is a plain rectangle and ignores the corners.
        if (expandToMinimum && !(width <= 0.0f) && !(height <= 0.0f) && Math.abs(x) <= Float.MAX_VALUE
                && Math.abs(y) <= Float.MAX_VALUE) {
            if (!(width >= minimumSize) || !(height >= minimumSize)) {
                // Grow the touch area evenly on each side up to the minimum size
                float padX = (minimumSize - width) / 2.0f;
                if (padX < 0.0f) {
                    padX = 0.0f;
                }
                float padY = (minimumSize - height) / 2.0f;
                if (padY < 0.0f) {
                    padY = 0.0f;
                }
                return x >= -padX && x <= width + padX && y >= -padY && y <= height + padY;
            }
        }
        return false;
    }

    public final void drawFill(Canvas canvas, Paint paint) {
        float topRadius = this.topRadius;
        float bottomRadius = this.bottomRadius;
        RectF rectF = this.bounds;
        // The fill path only has to be current when the two radii differ, since the other cases
        // draw from bounds alone; the caller's paint is used, not this.paint.
        if (topRadius == 0.0f && bottomRadius == 0.0f) {
            canvas.drawRect(rectF, paint);
        } else if (topRadius == bottomRadius) {
            canvas.drawRoundRect(rectF, topRadius, topRadius, paint);
        } else {
            canvas.drawPath(this.fill, paint);
        }
    }
}
