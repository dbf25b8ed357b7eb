/*
 * Merged no-argument factories and callbacks, chosen by classId: 1 is the dismiss callback of a
 * sheet that cannot be dismissed and 10 the retry action of a closed status view (both do
 * nothing); 5 builds the export-range icon path; 4, 6 and 7 build the browser, one-shot and
 * GitHub icons as plain placeholder shapes (a circle, a square and a diamond in the 24-unit icon
 * box); 26 and 27 create the empty regions a spotlight hit-tests its card cutout with.
 */
package garravan.ui.reverb;

import android.graphics.Path;
import android.graphics.Region;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.garravan.reverb.nativeui.ReverbIconPaths$$ExternalSyntheticLambda8;

public final class ReverbGlyphView$$ExternalSyntheticLambda4 implements Function0 {
    public final byte classId;

    public ReverbGlyphView$$ExternalSyntheticLambda4(byte classId) {
        this.classId = classId;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 1:
            case 10:
                return Unit.INSTANCE;
            case 4: {
                Path path = new Path();
                path.addCircle(12.0F, 12.0F, 9.0F, Path.Direction.CW);
                return path;
            }
            case 5:
                return new ReverbIconPaths$$ExternalSyntheticLambda8().invoke();
            case 6: {
                Path path = new Path();
                path.addRect(5.0F, 5.0F, 19.0F, 19.0F, Path.Direction.CW);
                return path;
            }
            case 7: {
                Path path = new Path();
                path.moveTo(12.0F, 3.0F);
                path.lineTo(21.0F, 12.0F);
                path.lineTo(12.0F, 21.0F);
                path.lineTo(3.0F, 12.0F);
                path.close();
                return path;
            }
            case 26:
            case 27:
                return new Region();
            default:
                throw new IllegalArgumentException("ReverbGlyphView$$ExternalSyntheticLambda4 case " + this.classId);
        }
    }
}
