/*
 * Header row for a sheet. It measures the close button first and gives the title exactly the width
 * that is left, then places the two side by side. Their order swaps for right-to-left layouts.
 * Both children are centered vertically in the header's own height, which is the taller of the
 * two.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.math.MathKt;

public final class NativeSheetAppContent$Header extends ViewGroup {
    public final ReverbStandardIconButtonView close;
    public final ParagraphView title;

    public NativeSheetAppContent$Header(Context context, ParagraphView title, ReverbStandardIconButtonView close) {
        super(context);
        this.title = title;
        this.close = close;
        // Value 2 marks only this container as not important for accessibility; its children are
        // judged on their own.
        setImportantForAccessibility(2);
        setClipChildren(false);
        addView(title);
        addView(close);
    }

    // Places the view at the given x, centered vertically.
    public static final void onLayout$place(NativeSheetAppContent$Header header, View view, int left) {
        // Uses the header's laid-out height, so a 56 px header and a 40 px child give top =
        // round(8.0) = 8.
        int top = MathKt.roundToInt((header.getHeight() - view.getMeasuredHeight()) * 0.5f);
        view.layout(left, top, view.getMeasuredWidth() + left, view.getMeasuredHeight() + top);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean rtl = getLayoutDirection() == 1;
        // Left-to-right puts the title at 0 and the button right after it; right-to-left puts the
        // button at 0 and the title after the button's width.
        onLayout$place(this, this.title, rtl ? this.close.getMeasuredWidth() : 0);
        onLayout$place(this, this.close, rtl ? 0 : this.title.getMeasuredWidth());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        ReverbStandardIconButtonView close = this.close;
        close.measure(View.MeasureSpec.makeMeasureSpec(size, Integer.MIN_VALUE), heightMeasureSpec);
        ParagraphView title = this.title;
        // An exact title width makes the pair fill the row: 300 px available and a 40 px button
        // leave exactly 260 px for the title.
        int titleWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, size - close.getMeasuredWidth()), 1073741824);
        title.measure(titleWidthSpec, heightMeasureSpec);
        setMeasuredDimension(size, View.resolveSize(Math.max(title.getMeasuredHeight(), close.getMeasuredHeight()), heightMeasureSpec));
    }
}
