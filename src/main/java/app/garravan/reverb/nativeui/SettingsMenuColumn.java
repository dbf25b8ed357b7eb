/*
 * Stacks menu item rows vertically and carries the text style, density, font resolver and parent
 * callback that go with them. Measuring gives every row the column's full width with an unbounded
 * height and adds up their heights. Layout then places the rows top to bottom in list order.
 * Closing the column closes each row in list order.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import garravan.ui.components.NativeChoicesKt;
import kotlin.jvm.functions.Function1;

import garravan.ui.text.TextStyle;
import garravan.ui.text.font.PlatformFontResolver;
import garravan.ui.unit.DensityWithConverter;

public final class SettingsMenuColumn extends ViewGroup implements AutoCloseable {
    public final TextStyle style;

    public final DensityWithConverter density;

    public final PlatformFontResolver resolver;

    public final Function1 interestedParent;

    public final ArrayList<SettingsMenuItemView> rows;

    public final ArrayList<SettingsMenuItemView> getRows() {
        return this.rows;
    }

    @Override()
    public void close() {
        // Closes rows in list order; if one row's close throws, the rows after it are not reached.
        for (SettingsMenuItemView row : this.rows)
            row.close();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rows are stacked vertically from the top edge of this view.
        int y = 0;
        var iterator = this.rows.iterator();

        while (iterator.hasNext()){
            var element = iterator.next();
            SettingsMenuItemView it = element;
            // Each row spans the column's current width, and y advances by the row's measured
            // height. For example, rows of 48 and 56 px occupy 0..48 and 48..104.
            it.layout(0, y, this.getWidth(), y + it.getMeasuredHeight());
            y += it.getMeasuredHeight();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the spec's size whatever the spec's mode is.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        var iterator = this.rows.iterator();

        while (iterator.hasNext()){
            var element = iterator.next();
            SettingsMenuItemView it = element;
            // makeMeasureSpec(0, 0) is an UNSPECIFIED spec, so each row picks its own height.
            it.measure(NativeChoicesKt.exact(width), MeasureSpec.makeMeasureSpec(0, 0));
            height += it.getMeasuredHeight();
        }

        // resolveSize keeps the summed height under UNSPECIFIED, caps it under AT_MOST and
        // replaces it with the given size under EXACTLY.
        this.setMeasuredDimension(width, View.resolveSize(height, heightMeasureSpec));
    }

    public SettingsMenuColumn(Context context, TextStyle style, DensityWithConverter density, PlatformFontResolver resolver, Function1 interestedParent) {
        super(context);
        this.style = style;
        this.density = density;
        this.resolver = resolver;
        this.interestedParent = interestedParent;
        this.rows = new ArrayList<>();
        // With clipping off, rows may draw past the column's bounds.
        this.setClipChildren(false);
        this.setClipToPadding(false);
    }
}
