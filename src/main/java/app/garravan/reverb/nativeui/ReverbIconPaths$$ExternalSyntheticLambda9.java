/*
 * Builds a new Path on each invoke from six closed contours. Three are radius-1.5 circles centred
 * on x 4 at y 12, 6 and 18. The other three are 2-unit-tall bars from x 7 to 21 with radius-1
 * ends, centred on the same heights. Circles span x 2.5 to 5.5, so nothing overlaps and WINDING
 * leaves every contour solid.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Path;

import kotlin.jvm.functions.Function0;

public final class ReverbIconPaths$$ExternalSyntheticLambda9 implements Function0 {
    @Override
    public final Object invoke() {
        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        // Each circle is four curves: from its top (4,10.5) to (2.5,12), then the bottom (4,13.5),
        // the right side (5.5,12) and back to the top.
        path.moveTo(4.0F, 10.5F);
        path.rCubicTo(-0.83F, 0.0F, -1.5F, 0.67F, -1.5F, 1.5F);
        path.rCubicTo(0.0F, 0.8299999F, 0.67F, 1.5F, 1.5F, 1.5F);
        path.rCubicTo(0.8299999F, 0.0F, 1.5F, -0.67F, 1.5F, -1.5F);
        path.rCubicTo(0.0F, -0.8299999F, -0.67F, -1.5F, -1.5F, -1.5F);
        path.close();
        path.moveTo(4.0F, 4.5F);
        path.rCubicTo(-0.83F, 0.0F, -1.5F, 0.67F, -1.5F, 1.5F);
        // These curves use absolute cubicTo where the other circles use rCubicTo; the points
        // match, ending at (4,7.5) after the relative curve reached (2.5,6).
        path.cubicTo(2.5F, 6.83F, 3.17F, 7.5F, 4.0F, 7.5F);
        path.cubicTo(4.83F, 7.5F, 5.5F, 6.83F, 5.5F, 6.0F);
        path.cubicTo(5.5F, 5.17F, 4.83F, 4.5F, 4.0F, 4.5F);
        path.close();
        path.moveTo(4.0F, 16.5F);
        path.rCubicTo(-0.83F, 0.0F, -1.5F, 0.68F, -1.5F, 1.5F);
        path.rCubicTo(0.0F, 0.8199997F, 0.68F, 1.5F, 1.5F, 1.5F);
        path.rCubicTo(0.81999993F, 0.0F, 1.5F, -0.68F, 1.5F, -1.5F);
        path.rCubicTo(0.0F, -0.8199997F, -0.67F, -1.5F, -1.5F, -1.5F);
        path.close();
        // Each bar starts at its bottom-left (8,19), runs right to (20,19), rounds the right end
        // and returns along y 17.
        path.moveTo(8.0F, 19.0F);
        path.rLineTo(12.0F, 0.0F);
        path.rCubicTo(0.55F, 0.0F, 1.0F, -0.45F, 1.0F, -1.0F);
        path.rCubicTo(0.0F, -0.54999924F, -0.45F, -1.0F, -1.0F, -1.0F);
        path.lineTo(8.0F, 17.0F);
        path.rCubicTo(-0.55F, 0.0F, -1.0F, 0.45F, -1.0F, 1.0F);
        path.rCubicTo(0.0F, 0.54999924F, 0.45F, 1.0F, 1.0F, 1.0F);
        path.close();
        path.moveTo(8.0F, 13.0F);
        path.rLineTo(12.0F, 0.0F);
        path.rCubicTo(0.55F, 0.0F, 1.0F, -0.45F, 1.0F, -1.0F);
        path.rCubicTo(0.0F, -0.5500002F, -0.45F, -1.0F, -1.0F, -1.0F);
        path.lineTo(8.0F, 11.0F);
        path.rCubicTo(-0.55F, 0.0F, -1.0F, 0.45F, -1.0F, 1.0F);
        path.rCubicTo(0.0F, 0.5500002F, 0.45F, 1.0F, 1.0F, 1.0F);
        path.close();
        // The top bar starts at the middle (7,6) of its left end instead of a corner, so its left
        // rounding is split between the first and last curves.
        path.moveTo(7.0F, 6.0F);
        path.rCubicTo(0.0F, 0.55F, 0.45F, 1.0F, 1.0F, 1.0F);
        path.rLineTo(12.0F, 0.0F);
        path.rCubicTo(0.55F, 0.0F, 1.0F, -0.45F, 1.0F, -1.0F);
        path.rCubicTo(0.0F, -0.5500002F, -0.45F, -1.0F, -1.0F, -1.0F);
        path.lineTo(8.0F, 5.0F);
        path.rCubicTo(-0.55F, 0.0F, -1.0F, 0.45F, -1.0F, 1.0F);
        path.close();
        return path;
    }
}
