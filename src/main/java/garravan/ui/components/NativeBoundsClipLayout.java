/*
 * Abstract ViewGroup that clips its children's drawing, either only at its top edge or to its
 * width and to its height widened by a vertical margin above and below.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;

public abstract class NativeBoundsClipLayout extends ViewGroup {
    public final boolean topOnly;
    public int verticalClipMarginPx;

    /**
     * Defaults to full-bounds clipping with a zero margin.
     */
    public NativeBoundsClipLayout(Context context) {
        super(context);
        this.topOnly = false;
    }

    /**
     * The clip is saved and restored around child drawing in finally, so the canvas returns to its
     * prior state even if a child's draw throws.
     */
    @Override
    public final void dispatchDraw(Canvas canvas) {
        canvas.getClass();
        int save = canvas.save();
        try {
            if (this.topOnly) {
                // Only the region above y = 0 is cut; children may draw past the other three
                // edges.
                canvas.clipRect(-3.4028235E38f, 0.0f, Float.MAX_VALUE, Float.MAX_VALUE);
            } else {
                // e.g. a margin of 8 on a 100 px tall view lets children draw from y = -8 to 108.
                canvas.clipRect(0, -this.verticalClipMarginPx, getWidth(), getHeight() + this.verticalClipMarginPx);
            }
            super.dispatchDraw(canvas);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    public final int getVerticalClipMarginPx() {
        return this.verticalClipMarginPx;
    }

    public final void setVerticalClipMarginPx(int verticalClipMarginPx) {
        this.verticalClipMarginPx = verticalClipMarginPx;
    }

    public NativeBoundsClipLayout(Context context, boolean topOnly) {
        super(context);
        this.topOnly = topOnly;
    }
}
