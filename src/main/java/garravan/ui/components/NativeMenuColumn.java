/*
 * Vertical stack of menu rows held in its rows list. onMeasure sizes each row to the column's full
 * width and sums their heights; onLayout then places rows top to bottom in list order from those
 * measured heights, so measure must come first. close passes closing on to every row. Style,
 * density, resolver, icons and the parent-interest callback are stored but not used by the column
 * itself.
 */
package garravan.ui.components;

import androidx.core.util.Pools;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;



import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.functions.Function0;

import garravan.ui.reverb.ReverbMenuIcons;
import garravan.ui.text.TextStyle;
import garravan.ui.unit.DensityWithConverter;

public final class NativeMenuColumn extends ViewGroup implements AutoCloseable {
    /**
     * Only rows in this list are measured, laid out and closed, and list order is the vertical
     * order.
     */
    public final ArrayList<NativeMenuRowView> rows = new ArrayList<>();
    public final TextStyle style;
    public final DensityWithConverter density;
    public final Pools.SimplePool<android.text.StaticLayout.Builder> resolver;
    public final ReverbMenuIcons icons;
    public final kotlin.jvm.functions.Function1<View, Boolean> interestedParent;
    /**
     * No default: stays null until setRowInputAllowed is called.
     */
    public Function0 rowInputAllowed;

    public NativeMenuColumn(
            Context context,
            TextStyle style,
            DensityWithConverter density,
            Pools.SimplePool<android.text.StaticLayout.Builder> resolver,
            kotlin.jvm.functions.Function1<View, Boolean> interestedParent) {
        super(context);
        ReverbMenuIcons icons = ReverbMenuIcons.INSTANCE;
        this.style = style;
        this.density = density;
        this.resolver = resolver;
        this.icons = icons;
        this.interestedParent = interestedParent;
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    public final void close() {
        Iterator iterator = this.rows.iterator();
        while (iterator.hasNext()) {
            ((NativeMenuRowView) iterator.next()).close();
        }
    }

    public final Function0 getRowInputAllowed() {
        return this.rowInputAllowed;
    }

    public final ArrayList<NativeMenuRowView> getRows() {
        return this.rows;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Iterator iterator = this.rows.iterator();
        int nextTop = 0;
        // Example: rows measured at 48, 48 and 56 px are placed at tops 0, 48 and 96, ending at
        // 152.
        while (iterator.hasNext()) {
            NativeMenuRowView row = (NativeMenuRowView) iterator.next();
            row.layout(
                    0,
                    nextTop,
                    getWidth(),
                    nextTop + row.getMeasuredHeight());
            nextTop += row.getMeasuredHeight();
        }
    }

    @Override
    public final void onMeasure(int w, int h) {
        int width = View.MeasureSpec.getSize(w);

        Iterator it = rows.iterator();
        int height = 0;
        while (it.hasNext()) {
            NativeMenuRowView row = (NativeMenuRowView) it.next();
            row.measure(NativeChoicesKt.exact(width),
                    View.MeasureSpec.makeMeasureSpec(0, 0));
            height += row.getMeasuredHeight();
        }
        // resolveSize fits the sum to the parent's spec: 152 under AT_MOST 120 gives 120, under
        // EXACTLY 200 gives 200; an empty column is 0 tall unless the spec is exact.
        setMeasuredDimension(width, View.resolveSize(height, h));
    }

    public final void setRowInputAllowed(Function0 rowInputAllowed) {
        this.rowInputAllowed = rowInputAllowed;
    }
}
