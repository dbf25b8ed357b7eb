/*
 * Builds a new Path on each invoke holding two closed bars, each 4 units wide and 14 tall with
 * radius-2 ends. One spans x 6 to 10 and the other x 14 to 18, both from y 5 to 19.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Path;

import kotlin.jvm.functions.Function0;

public final class ReverbIconPaths$$ExternalSyntheticLambda6 implements Function0 {
    @Override
    public final Object invoke() {
        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        path.moveTo(8.0F, 19.0F);
        path.rCubicTo(1.1F, 0.0F, 2.0F, -0.9F, 2.0F, -2.0F);
        path.lineTo(10.0F, 7.0F);
        path.rCubicTo(0.0F, -1.1F, -0.9F, -2.0F, -2.0F, -2.0F);
        path.rCubicTo(-1.1000004F, 0.0F, -2.0F, 0.9F, -2.0F, 2.0F);
        path.rLineTo(0.0F, 10.0F);
        path.rCubicTo(0.0F, 1.1F, 0.9F, 2.0F, 2.0F, 2.0F);
        path.close();
        // The second bar starts at its top-left side and runs downward, unlike the first. The bars
        // do not overlap, so this difference does not change the filled result.
        path.moveTo(14.0F, 7.0F);
        path.rLineTo(0.0F, 10.0F);
        path.rCubicTo(0.0F, 1.1F, 0.9F, 2.0F, 2.0F, 2.0F);
        path.rCubicTo(1.1000004F, 0.0F, 2.0F, -0.9F, 2.0F, -2.0F);
        path.lineTo(18.0F, 7.0F);
        path.rCubicTo(0.0F, -1.1F, -0.9F, -2.0F, -2.0F, -2.0F);
        path.rCubicTo(-1.1000004F, 0.0F, -2.0F, 0.9F, -2.0F, 2.0F);
        path.close();
        return path;
    }
}
