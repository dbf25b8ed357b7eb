/*
 * Holds the sizes, flags and reusable drawing objects for a rounded group outline, and decides
 * whether a pointer position lies inside it. acceptsPointer first rejects points outside the width
 * by height box. It then either tests the corner arcs as circles when cornersFit is set, or
 * intersects a tiny square with the prebuilt fill path. Finally it may widen the accepted area for
 * shapes smaller than minDimension. With cornersFit false, the fill path must already hold the
 * outline before a test.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class ReverbRecordingGroupShape {

    public float width;
    public float height;
    public float topRadius;
    public float bottomRadius;
    public ReverbRecordingGroupEdges edges = new ReverbRecordingGroupEdges(true, true);
    public float density = 1f;
    public boolean cornersFit = true;
    public final RectF bounds = new RectF();
    public final Paint paint;
    public final Path fill = new Path();
    public final Path border = new Path();
    public final RectF arc = new RectF();
    /**
     * Scratch paths reused by each hit test and rewound afterwards, so they carry nothing between
     * calls.
     */
    public final Path touchPoint = new Path();
    public final Path intersection = new Path();
    public final float[] radii = new float[8];

    public ReverbRecordingGroupShape() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.BUTT);
        this.paint = p;
    }

    public final boolean acceptsPointer(float x, float y, boolean expand, float minDimension) {
        boolean hit;
        if (!Float.isFinite(x) || !Float.isFinite(y) || x < 0f || y < 0f
                || x >= width || y >= height) {
            hit = false;
        } else if (!cornersFit) {
            // Test a tiny square around the point against the filled outline.
            float l = x - 0.005f; float t = y - 0.005f; float r = x + 0.005f; float b = y + 0.005f;
            touchPoint.rewind();
            touchPoint.addRect(l, t, r, b, Path.Direction.CCW);
            intersection.op(fill, touchPoint, Path.Op.INTERSECT);
            hit = !intersection.isEmpty();
            intersection.rewind();
            touchPoint.rewind();
        } else {
            // Only points in the top or bottom corner band need the arc test, and points between
            // the two corner centres are inside. Example: width 100, topRadius 10 and point (2, 2)
            // give centre (10, 10) and dx = dy = -8, so 0.64 + 0.64 = 1.28 > 1 and the point
            // misses.
            float ra, centerY;
            if (y < topRadius) { ra = topRadius; centerY = topRadius; }
            else if (y > height - bottomRadius) { ra = bottomRadius; centerY = height - bottomRadius; }
            else { return true; }
            float centerX;
            if (x < ra) centerX = ra;
            else if (x > width - ra) centerX = width - ra;
            else { return true; }
            float dx = x - centerX; float dy = y - centerY;
            hit = (dx * dx) / (ra * ra) + (dy * dy) / (ra * ra) <= 1f;
        }
        if (hit) return true;
        // Shapes smaller than minDimension also accept touches in a centred box of that size.
        if (!expand || !Float.isFinite(x) || !Float.isFinite(y)
                || width <= 0f || height <= 0f || width >= minDimension && height >= minDimension) return false;
        // Example: width 100, height 40 and minDimension 48 give horizontal 0 and vertical 4, so y
        // from -4 to 44 is accepted.
        float horizontal = Math.max(0f, (minDimension - width) / 2f);
        float vertical = Math.max(0f, (minDimension - height) / 2f);
        return x >= -horizontal && x <= width + horizontal
                && y >= -vertical && y <= height + vertical;
    }

}
