/*
 * Foreground drawable for a child view that can draw a one-pixel line along the child's top edge.
 * It wraps no drawable, so drawing first delegates to the empty wrapper and then, while top is
 * true, strokes a line across the child's full width.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.DrawableWrapper;
import android.view.View;

public final class GroupDividerForeground extends DrawableWrapper {

    public final ReverbDividerLayout owner;
    public final View child;
    public final Paint paint;
    public boolean top;
    public final Rect dirtyBounds;

    public GroupDividerForeground(ReverbDividerLayout owner, View child) {
        super(null);
        this.owner = owner;
        this.child = child;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1F);
        paint.setStrokeCap(Paint.Cap.BUTT);
        dirtyBounds = new Rect();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (top) {
            // A 1px stroke centred at y 0.5 covers exactly the first pixel row instead of
            // straddling two.
            canvas.drawLine(0F, 0.5F, child.getWidth(), 0.5F, paint);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public Rect getDirtyBounds() {
        // The same Rect is reused and resized to the child on every call, so callers must copy it
        // if they keep it.
        var bounds = dirtyBounds;
        bounds.set(0, 0, this.child.getWidth(), this.child.getHeight());
        return bounds;
    }
}
