/*
 * Builds a new Path on each invoke from three closed contours. The first is an outline from (3,3)
 * to (21,21) with three radius-2 corners and a slanted top-right corner. The others are a radius-3
 * circle centred at (12,16) and a bar from (5,5) to (15,9) with fully rounded ends. The outline
 * turns counterclockwise on screen while the circle and the bar turn clockwise, so under WINDING
 * both are cut out as holes.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Path;

import kotlin.jvm.functions.Function0;

public final class ReverbIconPaths$$ExternalSyntheticLambda7 implements Function0 {
    @Override
    public final Object invoke() {
        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        // Starts partway along the slanted corner at (17.59,3.59). The contour comes back here
        // along the diagonal from (20.41,6.42).
        path.moveTo(17.59F, 3.59F);
        path.rCubicTo(-0.38F, -0.38F, -0.89F, -0.59F, -1.42F, -0.59F);
        path.lineTo(5.0F, 3.0F);
        path.rCubicTo(-1.11F, 0.0F, -2.0F, 0.9F, -2.0F, 2.0F);
        path.rLineTo(0.0F, 14.0F);
        path.rCubicTo(0.0F, 1.1F, 0.9F, 2.0F, 2.0F, 2.0F);
        path.rLineTo(14.0F, 0.0F);
        path.rCubicTo(1.1F, 0.0F, 2.0F, -0.9F, 2.0F, -2.0F);
        path.lineTo(21.0F, 7.83F);
        path.rCubicTo(0.0F, -0.53F, -0.21F, -1.04F, -0.59F, -1.41F);
        path.rLineTo(-2.82F, -2.83F);
        path.close();
        // The circle starts at its bottom (12,19) and passes left, top and right, the opposite
        // turn to the outline.
        path.moveTo(12.0F, 19.0F);
        path.rCubicTo(-1.66F, 0.0F, -3.0F, -1.34F, -3.0F, -3.0F);
        path.rCubicTo(0.0F, -1.6599998F, 1.34F, -3.0F, 3.0F, -3.0F);
        path.rCubicTo(1.6599998F, 0.0F, 3.0F, 1.34F, 3.0F, 3.0F);
        path.rCubicTo(0.0F, 1.6599998F, -1.34F, 3.0F, -3.0F, 3.0F);
        path.close();
        // The bar starts at (13,9) and first runs left along its bottom edge, which is again
        // opposite to the outline.
        path.moveTo(13.0F, 9.0F);
        path.lineTo(7.0F, 9.0F);
        path.rCubicTo(-1.1F, 0.0F, -2.0F, -0.9F, -2.0F, -2.0F);
        path.rCubicTo(0.0F, -1.1000004F, 0.9F, -2.0F, 2.0F, -2.0F);
        path.rLineTo(6.0F, 0.0F);
        path.rCubicTo(1.1F, 0.0F, 2.0F, 0.9F, 2.0F, 2.0F);
        path.rCubicTo(0.0F, 1.0999999F, -0.9F, 2.0F, -2.0F, 2.0F);
        path.close();
        return path;
    }
}
