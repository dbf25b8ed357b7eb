/*
 * Builds a new single-contour Path on each invoke. The contour is a 2-unit-tall bar from x 7.83 to
 * 19, between y 11 and 13, with a rounded right end. At its left the bar joins a pointed head
 * whose tip lies near (4.4,12).
 */
package app.garravan.reverb.nativeui;

import android.graphics.Path;

import kotlin.jvm.functions.Function0;

public final class ReverbIconPaths$$ExternalSyntheticLambda33 implements Function0 {
    @Override
    public final Object invoke() {
        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        path.moveTo(19.0F, 11.0F);
        path.lineTo(7.83F, 11.0F);
        // From the bar's top-left corner, the edge climbs diagonally by 4.88 in each axis to
        // (12.71,6.12), where the upper arm's rounded end begins.
        path.rLineTo(4.88F, -4.88F);
        path.rCubicTo(0.39F, -0.39F, 0.39F, -1.03F, 0.0F, -1.42F);
        path.rCubicTo(-0.39F, -0.39F, -1.02F, -0.39F, -1.41F, 0.0F);
        path.rLineTo(-6.59F, 6.59F);
        path.rCubicTo(-0.39F, 0.39F, -0.39F, 1.02F, 0.0F, 1.41F);
        path.rLineTo(6.59F, 6.59F);
        path.rCubicTo(0.39F, 0.39F, 1.02F, 0.39F, 1.41F, 0.0F);
        path.rCubicTo(0.39F, -0.39F, 0.39F, -1.02F, 0.0F, -1.41F);
        // Absolute coordinates bring the lower arm back to the bar at (7.83,13), mirroring the
        // upper diagonal across y = 12.
        path.lineTo(7.83F, 13.0F);
        path.lineTo(19.0F, 13.0F);
        path.rCubicTo(0.55F, 0.0F, 1.0F, -0.45F, 1.0F, -1.0F);
        path.rCubicTo(0.0F, -0.5500002F, -0.45F, -1.0F, -1.0F, -1.0F);
        path.close();
        return path;
    }
}
