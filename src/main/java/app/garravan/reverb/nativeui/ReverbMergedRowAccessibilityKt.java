/*
 * Computes the screen-pixel bounds for a merged row's accessibility node by mapping two corners of
 * a root-space rectangle through the geometry's rootToScreen function. A content row uses its
 * visible bounds in root, and any other row uses a fixed 10 by 10 box at the root origin.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Rect;

import garravan.ui.geometry.Offset;
import garravan.ui.graphics.Matrix;
import garravan.ui.text.view.PlainTextAccessibilityGeometry;

public abstract class ReverbMergedRowAccessibilityKt {
    public static final Rect nativeMergedRoleBoundsInScreen(
        PlainTextAccessibilityGeometry geometry,
        boolean contentRow
    ) {
        // The root-to-screen mapping carries the transform to the screen.
        kotlin.jvm.functions.Function1<Offset, Offset> rootToScreen = geometry.rootToScreen;
        garravan.ui.geometry.Rect iconBounds = contentRow
            ? geometry.visibleBoundsInRoot
            : new garravan.ui.geometry.Rect(0.0f, 0.0f, 10.0f, 10.0f);
        // Offsets are packed as x in the high 32 bits and y in the low 32 bits.
        long topLeftInRoot = (long) Float.floatToRawIntBits(iconBounds.left) << 32
            | Float.floatToRawIntBits(iconBounds.top) & 0xffffffffL;
        // Each corner is mapped from root to screen coordinates.
        long topLeft = rootToScreen.invoke(new Offset(topLeftInRoot)).packedValue;
        long bottomRightInRoot = (long) Float.floatToRawIntBits(iconBounds.right) << 32
            | Float.floatToRawIntBits(iconBounds.bottom) & 0xffffffffL;
        long bottomRight = rootToScreen.invoke(new Offset(bottomRightInRoot)).packedValue;
        float topLeftX = Float.intBitsToFloat((int) (topLeft >> 32L));
        // Masking keeps the low 32 bits as y, while the shift recovers x from the high half.
        float topLeftY = Float.intBitsToFloat((int) (topLeft & 4294967295L));
        float bottomRightX = Float.intBitsToFloat((int) (bottomRight >> 32L));
        float bottomRightY = Float.intBitsToFloat((int) (bottomRight & 4294967295L));
        // Taking min and max and then floor and ceil gives an integer rectangle that encloses both
        // mapped corners even if the transform flips an axis: corners (10.4, 5.6) and (2.2, 20.1)
        // give Rect(2, 5, 11, 21).
        return new Rect(
            (int) (float) Math.floor(Math.min(topLeftX, bottomRightX)),
            (int) (float) Math.floor(Math.min(topLeftY, bottomRightY)),
            (int) (float) Math.ceil(Math.max(topLeftX, bottomRightX)),
            (int) (float) Math.ceil(Math.max(topLeftY, bottomRightY)));
    }
}
