/*
 * Builds one closed contour on each invoke: a three-cornered shape with a straight left edge on x
 * = 8 from y 6.82 to 17.18, and slanted edges meeting in a rounded point near (18.1,12).
 */
package app.garravan.reverb.nativeui;

import android.graphics.Path;

import kotlin.jvm.functions.Function0;

public final class ReverbIconPaths$$ExternalSyntheticLambda5 implements Function0 {
    @Override
    public final Object invoke() {
        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        path.moveTo(8.0F, 6.82F);
        path.rLineTo(0.0F, 10.36F);
        path.rCubicTo(0.0F, 0.79F, 0.87F, 1.27F, 1.54F, 0.84F);
        path.rLineTo(8.14F, -5.18F);
        path.rCubicTo(0.62F, -0.39F, 0.62F, -1.29F, 0.0F, -1.69F);
        path.lineTo(9.54F, 5.98F);
        // The one absolute cubicTo ends exactly on the start point (8,6.82), so close() adds no
        // extra edge.
        path.cubicTo(8.87F, 5.55F, 8.0F, 6.03F, 8.0F, 6.82F);
        path.close();
        return path;
    }
}
