/*
 * Draws one-pixel divider lines along a child view's top edge and its start edge, as switched on
 * by the public top and start flags. It wraps no drawable and paints its lines over whatever draw
 * the wrapper itself does. Its reported dirty area is always the child's whole rectangle.
 */
package garravan.ui.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.DrawableWrapper;
import android.view.View;

public final class GroupDividerForeground extends DrawableWrapper {
    public final NativeDividerLayout owner;
    public final View child;
    public final Paint paint;
    public final Rect dirtyBounds;
    public boolean top;
    public boolean start;

    public GroupDividerForeground(NativeDividerLayout owner, View child) {
        super(null);
        this.owner = owner;
        this.child = child;
        Paint p = new Paint(7);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.0f);
        p.setStrokeCap(Paint.Cap.BUTT);
        this.paint = p;
        this.dirtyBounds = new Rect();
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);
        boolean top = this.top;
        Paint paint = this.paint;
        View child = this.child;
        if (top) {
            // Offsetting by half a pixel centers the 1-pixel stroke on row 0, so it covers exactly
            // the first pixel row instead of half of two rows.
            canvas.drawLine(0.0f, 0.5f, child.getWidth(), 0.5f, paint);
        }
        if (this.start) {
            // The start edge is on the right in RTL layouts
            float width = child.getWidth();
            // In RTL, width - 0.5 centers the line on the last pixel column.
            float x = child.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? width - 0.5f : 0.5f;
            canvas.drawLine(x, 0.0f, x, child.getHeight(), paint);
        }
    }

    @Override
    public final Rect getDirtyBounds() {
        View view = this.child;
        int width = view.getWidth();
        int height = view.getHeight();
        Rect rect = this.dirtyBounds;
        rect.set(0, 0, width, height);
        return rect;
    }

    @Override
    public final int getOpacity() {
        return -3;
    }
}
