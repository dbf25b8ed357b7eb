/*
 * Holds one or two icon paths and draws them with a black paint, either filled or as rounded
 * strokes. Masks usually draw in black so that only coverage matters.
 */
package garravan.ui.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public final class NativePathIconMask {
    public final Path path;
    public final Path secondPath;
    public final Float strokeWidth;

    public NativePathIconMask(Path path, Path secondPath, int defaultsMask) {
        Float strokeWidth = 2.2f;
        // Bit 2 of defaultsMask drops the second path, and bit 4 drops the 2.2 stroke width, which
        // makes draw fill instead of stroke.
        Path second = (defaultsMask & 2) != 0 ? null : secondPath;
        strokeWidth = (defaultsMask & 4) != 0 ? null : strokeWidth;
        // Throws NullPointerException for a null main path.
        path.getClass();
        this.path = path;
        this.secondPath = second;
        this.strokeWidth = strokeWidth;
    }

    public final void draw(Canvas canvas, Paint paint) {
        canvas.getClass();
        paint.getClass();
        // Resets the caller's paint to opaque black and clears any shader, color filter and path
        // effect, so state left by earlier use does not leak into the mask.
        paint.setColor(-16777216);
        paint.setShader(null);
        paint.setColorFilter(null);
        paint.setPathEffect(null);
        paint.setStrokeMiter(4.0f);
        Float width = this.strokeWidth;
        if (width == null) {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width.floatValue());
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        canvas.drawPath(this.path, paint);
        Path path = this.secondPath;
        if (path != null) {
            // The optional second path uses the same style and width as the first.
            canvas.drawPath(path, paint);
        }
    }
}
