/*
 * Stacks the views in ordered from top to bottom, each as wide as this group and as tall as it
 * measures itself. A 1-pixel line is drawn along the top edge of every row except the first. Only
 * views in ordered are measured, laid out and given lines. colorMotion animates the line color
 * through a publishDivider callback.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.EmptyList;

import garravan.ui.animation.view.ViewColorTransition;

public final class TileRowsColumn extends ViewGroup {
    /**
     * Flags 7 combine the anti-alias, filter-bitmap and dither Paint flags.
     */
    public final Paint divider = new Paint(7);
    public final ViewColorTransition colorMotion;
    public List ordered = EmptyList.INSTANCE;

    public TileRowsColumn(Context context) {
        super(context);
        this.colorMotion = new ViewColorTransition(this, new int[]{this.divider.getColor()}, () -> {
            publishDivider();
            return Unit.INSTANCE;
        }, null);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so the container itself is not exposed; its
        // children still can be.
        setImportantForAccessibility(2);
    }

    /** Takes the line colour that colorMotion shows now and redraws the lines. */
    public final void publishDivider() {
        this.divider.setColor(this.colorMotion.color(0));
        invalidate();
    }

    @Override
    public final boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean changed = super.drawChild(canvas, child, drawingTime);
        // indexOf is above 0 for every row but the first. It is -1 for a child missing from
        // ordered, which gets no line. The 0.5 offset centres the 1-pixel stroke on a pixel row.
        if (this.ordered.indexOf(child) > 0) {
            this.divider.setStrokeWidth(1.0f);
            canvas.drawLine(0.0f, child.getTop() + 0.5f, getWidth(), child.getTop() + 0.5f, this.divider);
        }
        return changed;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        List<? extends View> list = this.ordered;
        int y = 0;
        int size = list.size();
        int i = 0;
        while (i < size) {
            View child = list.get(i);
            int i2 = i + 1;
            // Each row starts where the previous one ended: heights 40 and 56 give rows 0–40 and
            // 40–96.
            child.layout(0, y, getWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight();
            i = i2;
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        List<? extends View> list = this.ordered;
        int size = list.size();
        int i = 0;
        while (i < size) {
            View child = list.get(i);
            int i2 = i + 1;
            // Each child gets an exact width and an UNSPECIFIED height, so it reports its natural
            // height.
            child.measure(NativeChoicesKt.exact(width), View.MeasureSpec.makeMeasureSpec(0, 0));
            height += child.getMeasuredHeight();
            i = i2;
        }
        // The summed row heights are passed through the parent's height spec, which may cap or
        // replace them.
        setMeasuredDimension(width, View.resolveSize(height, heightMeasureSpec));
    }
}
