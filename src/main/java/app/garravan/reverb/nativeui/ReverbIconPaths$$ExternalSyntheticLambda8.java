/*
 * Builds a new Path on each invoke from five open polylines and never calls close(). They are
 * vertical lines at x 5 and x 19 from y 5 to 19, a line at y 8 from x 8.5 to 15.5, a line at x 12
 * from y 11 to 17, and a V through (9.25,14.5), (12,17.25) and (14.75,14.5).
 */
package app.garravan.reverb.nativeui;

import android.graphics.Path;

import kotlin.jvm.functions.Function0;

public final class ReverbIconPaths$$ExternalSyntheticLambda8 implements Function0 {
    @Override
    public final Object invoke() {
        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        // A two-point segment encloses no area, so these lines show only when the path is stroked.
        path.moveTo(5.0F, 5.0F);
        path.lineTo(5.0F, 19.0F);
        path.moveTo(19.0F, 5.0F);
        path.lineTo(19.0F, 19.0F);
        path.moveTo(8.5F, 8.0F);
        path.lineTo(15.5F, 8.0F);
        path.moveTo(12.0F, 11.0F);
        path.lineTo(12.0F, 17.0F);
        // Each moveTo starts a new contour, so the V does not connect to the vertical line drawn
        // before it.
        path.moveTo(9.25F, 14.5F);
        path.lineTo(12.0F, 17.25F);
        path.lineTo(14.75F, 14.5F);
        return path;
    }
}
