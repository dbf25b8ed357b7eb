/*
 * Measures each view in ordered at the column's width and its own height, adds up the heights,
 * then lays the views out in that order. Views outside ordered are neither measured nor placed.
 * drawChild adds the divider only for views at index 1 or later.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.JvmClassMappingKt;

// Stacks the rows of `ordered` top to bottom at full width, with a 1px divider
// above every row but the first.
public final class TileRowsColumn extends ViewGroup {
    public List<View> ordered = CollectionsKt.emptyList();
    public final Paint divider;

    public TileRowsColumn(Context context) {
        super(context);
        this.divider = new Paint(7);
        setImportantForAccessibility(2);
    }

    @Override
    public final boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean drew = super.drawChild(canvas, child, drawingTime);
        if (this.ordered.indexOf(child) > 0) {
            this.divider.setStrokeWidth(1.0f);
            // The 0.5 offset centres the 1px stroke on the row's top pixel: a row at top 120 gets
            // its line at 120.5.
            canvas.drawLine(0.0f, 0.5f + child.getTop(), getWidth(), 0.5f + child.getTop(), this.divider);
        }
        return drew;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        for (View row : this.ordered) {
            // A height spec of size 0 with mode 0, which is UNSPECIFIED, lets each row take its
            // natural height.
            row.measure(JvmClassMappingKt.exact(width), View.MeasureSpec.makeMeasureSpec(0, 0));
            height += row.getMeasuredHeight();
        }
        // The summed height is still bounded by the parent's height spec.
        setMeasuredDimension(width, View.resolveSize(height, heightMeasureSpec));
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int top2 = 0;
        for (View row : this.ordered) {
            row.layout(0, top2, getWidth(), top2 + row.getMeasuredHeight());
            top2 += row.getMeasuredHeight();
        }
    }
}
