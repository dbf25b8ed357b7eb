/*
 * One invoke method returns either a newly built Path or Kotlin's Unit singleton, chosen by the
 * byte given to the constructor. With $r8$classId 0, the path is a 10-by-10 square from (7,7) to
 * (17,17) with a 6-by-6 hole, framed by 2-by-2 cells along the edges of the square from (3,3) to
 * (21,21). Each side of the frame has five cells starting at 3, 7, 11, 15 and 19, so cells are 4
 * apart with 2-unit gaps. Every other id returns Unit.INSTANCE, so a caller that casts the result
 * to Path must have built the instance with 0.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Path;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReverbIconPaths$$ExternalSyntheticLambda4 implements Function0 {
    /**
     * Set once in the constructor and read on every invoke; only the value 0 selects the path
     * branch.
     */
    public final byte $r8$classId;

    /**
     * Any byte is accepted here; values other than 0 are not rejected and later reach the default
     * branch.
     */
    public ReverbIconPaths$$ExternalSyntheticLambda4(byte classId) {
        $r8$classId = classId;
    }

    @Override
    public final Object invoke() {
        // The id cannot change after construction, so a given instance yields the same kind of
        // result on every call.
        switch ($r8$classId) {
            case 0:
            {
                // A new Path is built on each call, so changing one result does not affect later
                // ones.
                Path path = new Path();
                path.setFillType(Path.FillType.WINDING);
                // Top-left corner cell: from (3,5) right to (5,5), up to (5,3), then a curve with
                // controls (3.9,3) and (3,3.9) back to (3,5), giving the outer corner a radius of
                // 2.
                path.moveTo(3.0F, 5.0F);
                path.rLineTo(2.0F, 0.0F);
                path.lineTo(5.0F, 3.0F);
                path.rCubicTo(-1.1F, 0.0F, -2.0F, 0.9F, -2.0F, 2.0F);
                path.close();
                // Each plain cell traces a 2-by-2 square, here x 3 to 5 and y 11 to 13, mixing
                // relative and absolute moves that land on the same corners.
                path.moveTo(3.0F, 13.0F);
                path.rLineTo(2.0F, 0.0F);
                path.rLineTo(0.0F, -2.0F);
                path.lineTo(3.0F, 11.0F);
                path.rLineTo(0.0F, 2.0F);
                path.close();
                path.moveTo(7.0F, 21.0F);
                path.rLineTo(2.0F, 0.0F);
                path.rLineTo(0.0F, -2.0F);
                path.lineTo(7.0F, 19.0F);
                path.rLineTo(0.0F, 2.0F);
                path.close();
                path.moveTo(3.0F, 9.0F);
                path.rLineTo(2.0F, 0.0F);
                path.lineTo(5.0F, 7.0F);
                path.lineTo(3.0F, 7.0F);
                path.rLineTo(0.0F, 2.0F);
                path.close();
                path.moveTo(13.0F, 3.0F);
                path.rLineTo(-2.0F, 0.0F);
                path.rLineTo(0.0F, 2.0F);
                path.rLineTo(2.0F, 0.0F);
                path.lineTo(13.0F, 3.0F);
                path.close();
                // Top-right corner cell: from (19,3) down to (19,5), right to (21,5), then a curve
                // back to (19,3) that rounds the outer corner.
                path.moveTo(19.0F, 3.0F);
                path.rLineTo(0.0F, 2.0F);
                path.rLineTo(2.0F, 0.0F);
                path.rCubicTo(0.0F, -1.1F, -0.9F, -2.0F, -2.0F, -2.0F);
                path.close();
                path.moveTo(5.0F, 21.0F);
                path.rLineTo(0.0F, -2.0F);
                path.lineTo(3.0F, 19.0F);
                path.rCubicTo(0.0F, 1.1F, 0.9F, 2.0F, 2.0F, 2.0F);
                path.close();
                path.moveTo(3.0F, 17.0F);
                path.rLineTo(2.0F, 0.0F);
                path.rLineTo(0.0F, -2.0F);
                path.lineTo(3.0F, 15.0F);
                path.rLineTo(0.0F, 2.0F);
                path.close();
                path.moveTo(9.0F, 3.0F);
                path.lineTo(7.0F, 3.0F);
                path.rLineTo(0.0F, 2.0F);
                path.rLineTo(2.0F, 0.0F);
                path.lineTo(9.0F, 3.0F);
                path.close();
                path.moveTo(11.0F, 21.0F);
                path.rLineTo(2.0F, 0.0F);
                path.rLineTo(0.0F, -2.0F);
                path.rLineTo(-2.0F, 0.0F);
                path.rLineTo(0.0F, 2.0F);
                path.close();
                path.moveTo(19.0F, 13.0F);
                path.rLineTo(2.0F, 0.0F);
                path.rLineTo(0.0F, -2.0F);
                path.rLineTo(-2.0F, 0.0F);
                path.rLineTo(0.0F, 2.0F);
                path.close();
                path.moveTo(19.0F, 21.0F);
                path.rCubicTo(1.1F, 0.0F, 2.0F, -0.9F, 2.0F, -2.0F);
                path.rLineTo(-2.0F, 0.0F);
                path.rLineTo(0.0F, 2.0F);
                path.close();
                path.moveTo(19.0F, 9.0F);
                path.rLineTo(2.0F, 0.0F);
                path.lineTo(21.0F, 7.0F);
                path.rLineTo(-2.0F, 0.0F);
                path.rLineTo(0.0F, 2.0F);
                path.close();
                path.moveTo(19.0F, 17.0F);
                path.rLineTo(2.0F, 0.0F);
                path.rLineTo(0.0F, -2.0F);
                path.rLineTo(-2.0F, 0.0F);
                path.rLineTo(0.0F, 2.0F);
                path.close();
                path.moveTo(15.0F, 21.0F);
                path.rLineTo(2.0F, 0.0F);
                path.rLineTo(0.0F, -2.0F);
                path.rLineTo(-2.0F, 0.0F);
                path.rLineTo(0.0F, 2.0F);
                path.close();
                path.moveTo(15.0F, 5.0F);
                path.rLineTo(2.0F, 0.0F);
                path.lineTo(17.0F, 3.0F);
                path.rLineTo(-2.0F, 0.0F);
                path.rLineTo(0.0F, 2.0F);
                path.close();
                // Centre square from (7,7) to (17,17) with radius-1 corners. It runs along the
                // bottom left to right, up the right side, along the top right to left, and down
                // the left side.
                path.moveTo(8.0F, 17.0F);
                path.rLineTo(8.0F, 0.0F);
                path.rCubicTo(0.55F, 0.0F, 1.0F, -0.45F, 1.0F, -1.0F);
                path.lineTo(17.0F, 8.0F);
                path.rCubicTo(0.0F, -0.55F, -0.45F, -1.0F, -1.0F, -1.0F);
                path.lineTo(8.0F, 7.0F);
                path.rCubicTo(-0.55F, 0.0F, -1.0F, 0.45F, -1.0F, 1.0F);
                path.rLineTo(0.0F, 8.0F);
                path.rCubicTo(0.0F, 0.55F, 0.45F, 1.0F, 1.0F, 1.0F);
                path.close();
                // The inner square from (9,9) to (15,15) turns the opposite way to the centre
                // square, so under WINDING the two cancel and it shows as a hole.
                path.moveTo(9.0F, 9.0F);
                path.rLineTo(6.0F, 0.0F);
                path.rLineTo(0.0F, 6.0F);
                path.lineTo(9.0F, 15.0F);
                path.lineTo(9.0F, 9.0F);
                path.close();
                return path;
            }
            // Every id except 0 ends here and returns Unit.INSTANCE without building a path.
            default:
            {
                return Unit.INSTANCE;
            }
        }
    }
}
