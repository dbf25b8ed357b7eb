/*
 * Builds a new android.graphics.Path on every invoke call and returns it as an Object through
 * Kotlin's Function0, so each caller gets its own Path. The path holds five closed contours: one
 * long outline with a loop at each end, radius-2 circles centred at (6,6) and (6,18), a radius-0.5
 * circle at (12,12), and a separate strip that reaches up to (22,3.4). Coordinates stay roughly
 * between 2 and 22. Under the WINDING fill, the direction each inner circle is traced decides
 * whether it fills or cuts a hole.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Path;

import kotlin.jvm.functions.Function0;

public final class ReverbIconPaths$$ExternalSyntheticLambda32 implements Function0 {
    @Override
    public final Object invoke() {
        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        path.moveTo(9.64F, 7.64F);
        // rCubicTo takes its control points and end point relative to the current point, so from
        // (9.64,7.64) this curve ends at (9.98,5.55).
        path.rCubicTo(0.29F, -0.62F, 0.42F, -1.33F, 0.34F, -2.09F);
        path.rCubicTo(-0.19F, -1.73F, -1.54F, -3.2F, -3.26F, -3.49F);
        path.rCubicTo(-2.77F, -0.48F, -5.14F, 1.89F, -4.66F, 4.65F);
        path.rCubicTo(0.3F, 1.72F, 1.76F, 3.07F, 3.49F, 3.26F);
        path.rCubicTo(0.76F, 0.08F, 1.46F, -0.05F, 2.09F, -0.34F);
        // Absolute lineTo runs from the end of the first loop at (7.64,9.63) to (10,12), where the
        // two loops meet.
        path.lineTo(10.0F, 12.0F);
        path.rLineTo(-2.36F, 2.36F);
        path.rCubicTo(-0.62F, -0.29F, -1.33F, -0.42F, -2.09F, -0.34F);
        path.rCubicTo(-1.73F, 0.19F, -3.2F, 1.54F, -3.49F, 3.26F);
        path.rCubicTo(-0.48F, 2.77F, 1.89F, 5.13F, 4.65F, 4.65F);
        path.rCubicTo(1.72F, -0.3F, 3.07F, -1.76F, 3.26F, -3.49F);
        path.rCubicTo(0.08F, -0.76F, -0.05F, -1.46F, -0.34F, -2.09F);
        // The second loop ends near (9.63,16.35), and this jumps to (12,14), from which the next
        // segment runs diagonally to (19.59,21.59).
        path.lineTo(12.0F, 14.0F);
        path.rLineTo(7.59F, 7.59F);
        path.rCubicTo(0.89F, 0.89F, 2.41F, 0.26F, 2.41F, -1.0F);
        path.rLineTo(0.0F, -0.01F);
        path.rCubicTo(0.0F, -0.37F, -0.15F, -0.73F, -0.41F, -1.0F);
        // Lands back on the start point (9.64,7.64), so close() adds no visible edge.
        path.lineTo(9.64F, 7.64F);
        path.close();
        // This circle goes bottom, left, top, right, the opposite turn to the outline's first loop
        // around (6,6). Under WINDING the two cancel and the circle becomes a hole.
        path.moveTo(6.0F, 8.0F);
        path.rCubicTo(-1.1F, 0.0F, -2.0F, -0.89F, -2.0F, -2.0F);
        path.rCubicTo(0.0F, -1.1100001F, 0.9F, -2.0F, 2.0F, -2.0F);
        path.rCubicTo(1.0999999F, 0.0F, 2.0F, 0.89F, 2.0F, 2.0F);
        path.rCubicTo(0.0F, 1.1100001F, -0.9F, 2.0F, -2.0F, 2.0F);
        path.close();
        // The outline's second loop circles (6,18) the opposite way to this circle, so this one is
        // also cut out as a hole.
        path.moveTo(6.0F, 20.0F);
        path.rCubicTo(-1.1F, 0.0F, -2.0F, -0.89F, -2.0F, -2.0F);
        path.rCubicTo(0.0F, -1.1100006F, 0.9F, -2.0F, 2.0F, -2.0F);
        path.rCubicTo(1.0999999F, 0.0F, 2.0F, 0.89F, 2.0F, 2.0F);
        path.rCubicTo(0.0F, 1.1100006F, -0.9F, 2.0F, -2.0F, 2.0F);
        path.close();
        // The half-unit circle at (12,12) is traced in the same turn as the two radius-2 circles.
        path.moveTo(12.0F, 12.5F);
        path.rCubicTo(-0.28F, 0.0F, -0.5F, -0.22F, -0.5F, -0.5F);
        path.rCubicTo(0.0F, -0.27999973F, 0.22F, -0.5F, 0.5F, -0.5F);
        path.rCubicTo(0.27999973F, 0.0F, 0.5F, 0.22F, 0.5F, 0.5F);
        path.rCubicTo(0.0F, 0.27999973F, -0.22F, 0.5F, -0.5F, 0.5F);
        path.close();
        // Separate contour not joined to the outline: it runs from (19.59,2.41) to (13,9), then 2
        // units to (15,11), back up to (21.59,4.41), and a rounded end returns it to the start.
        path.moveTo(19.59F, 2.41F);
        path.lineTo(13.0F, 9.0F);
        path.rLineTo(2.0F, 2.0F);
        path.rLineTo(6.59F, -6.59F);
        path.rCubicTo(0.26F, -0.26F, 0.41F, -0.62F, 0.41F, -1.0F);
        path.lineTo(22.0F, 3.4F);
        path.rCubicTo(0.0F, -1.25F, -1.52F, -1.88F, -2.41F, -0.99F);
        path.close();
        return path;
    }
}
