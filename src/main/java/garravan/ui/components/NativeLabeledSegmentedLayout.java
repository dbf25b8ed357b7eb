/*
 * Measures and positions a title view and a segmented selector, either side by side on one row or
 * stacked when the selector's preferred width does not fit beside the title. measure() must run
 * before layout(), because it stores the stacked flag, measuredHeight and stackedGap that layout()
 * reads. This class is a helper that a parent view calls, not a view itself.
 */
package garravan.ui.components;

import android.view.View;

import kotlin.math.MathKt;

public final class NativeLabeledSegmentedLayout {
    public final View title;
    public final NativeSegmentedControl selector;
    public boolean stacked;
    public int measuredHeight;
    public int stackedGap;

    public NativeLabeledSegmentedLayout(View title, NativeSegmentedControl selector) {
        this.title = title;
        this.selector = selector;
    }

    public final void measure(int width, int horizontalPadding, int targetGap, Integer maxSelectorWidth) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        title.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), unspecified);
        // The space beside the title; for example, width 400, title 150 and padding 32 give 218,
        // and the value never goes below 0.
        int sideBudget = Math.max(0, width - title.getMeasuredWidth() - horizontalPadding);
        int selectorLimit = sideBudget;
        if (maxSelectorWidth != null) {
            selectorLimit = Math.min(sideBudget, maxSelectorWidth.intValue());
        }
        // The selector is first measured exactly at the limit before its preferred width is read.
        selector.measure(
                View.MeasureSpec.makeMeasureSpec(selectorLimit, View.MeasureSpec.EXACTLY),
                unspecified);
        int naturalSelectorWidth =
                selector.getPreferredWidthPixels$app();
        // Stacking happens only when the selector's natural width overflows the side budget and
        // the title has some width, so an empty title keeps a single row.
        stacked = naturalSelectorWidth > sideBudget && title.getMeasuredWidth() > 0;
        // When stacked, the selector sits below the title and takes the full width.
        int selectorWidth =
                stacked
                        ? width
                        : selectorLimit;

        // In row mode the width is the limit, the budget capped by the maximum; for example,
        // budget 218, max 180 and natural 200 give 180. The selector is measured again only when
        // that width differs from the first pass.
        if (selectorWidth != selectorLimit) {
            selector.measure(
                    View.MeasureSpec.makeMeasureSpec(selectorWidth, View.MeasureSpec.EXACTLY),
                    unspecified);
        }

        stackedGap = targetGap;
        // Stacked height is title plus gap plus selector; row height is the taller of the two.
        measuredHeight =
                stacked
                        ? title.getMeasuredHeight()
                                + targetGap
                                + selector.getMeasuredHeight()
                        : Math.max(
                                title.getMeasuredHeight(),
                                selector.getMeasuredHeight());
    }

    public final void layout(int width, int horizontalPadding, int top, boolean physicalRtl) {
        // In row mode each child is centered vertically; for example, row 48 and title 20 give an
        // offset of 14.
        int titleTop = stacked
                ? top
                : top + MathKt.roundToInt((measuredHeight - title.getMeasuredHeight()) / 2f);
        int selectorTop = stacked
                ? top + title.getMeasuredHeight() + stackedGap
                : top + MathKt.roundToInt((measuredHeight - selector.getMeasuredHeight()) / 2f);
        // The title sits at the leading edge, inset by the padding on whichever side that is.
        int leadingLeft = physicalRtl ? width - horizontalPadding - title.getMeasuredWidth() : horizontalPadding;
        title.layout(leadingLeft, titleTop, leadingLeft + title.getMeasuredWidth(), titleTop + title.getMeasuredHeight());
        int selectorLeft = width - horizontalPadding - selector.getMeasuredWidth();

        // Mirrors the selector to the other side; for width 400, padding 16 and selector 120, the
        // left edge of 264 becomes 16.
        if (physicalRtl) {
            selectorLeft = width - selectorLeft - selector.getMeasuredWidth();
        }

        selector.layout(selectorLeft, selectorTop, selectorLeft + selector.getMeasuredWidth(), selectorTop + selector.getMeasuredHeight());
    }
}
