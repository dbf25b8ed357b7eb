/*
 * A view group that lays out two value views side by side with a supporting paragraph below them.
 * The insets scale with density: 20dp padding, a 24dp column gap and a 12dp gap above the
 * paragraph. onMeasure computes the column widths, gap and row height into fields that onLayout
 * then reads, so layout relies on a measure pass having run first. Placement mirrors horizontally
 * in right-to-left layouts.
 */
package garravan.ui.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.nativeui.SettingsRetentionValueView;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import garravan.ui.text.view.ParagraphView;

public final class NativePairedFieldLayout extends ViewGroup {
    public final NativePairedFieldRecipe recipe;
    public final SettingsRetentionValueView first;
    public final SettingsRetentionValueView second;
    public final ParagraphView supporting;
    public float density;
    /**
     * Column widths, gap and row height are written by onMeasure and read by onLayout.
     */
    public int firstWidth;
    public int gap;
    public int rowHeight;
    public int secondWidth;

    public NativePairedFieldLayout(Context context, NativePairedFieldRecipe recipe, SettingsRetentionValueView first, SettingsRetentionValueView second, ParagraphView supporting, float density) {
        super(context);
        this.recipe = recipe;
        this.first = first;
        this.second = second;
        this.supporting = supporting;
        this.density = density;
        // Value 2 keeps the container itself out of accessibility, while its child views are still
        // reported.
        setImportantForAccessibility(2);
        addView(first);
        addView(second);
        addView(supporting);
    }

    public final float getDensity() {
        return this.density;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        this.recipe.getClass();
        int pad = MathKt.roundToInt(20.0f * this.density);
        place(this.first, pad, pad);
        // The second column starts after the padding, the first column and the gap stored during
        // measure.
        int secondLeft = pad + this.firstWidth + this.gap;
        place(this.second, secondLeft, pad);
        ParagraphView paragraphView = this.supporting;
        // The supporting paragraph is skipped when it is null or GONE (visibility 8), matching the
        // height that onMeasure reserved.
        if (paragraphView != null && paragraphView.getVisibility() != View.GONE) {
            place(paragraphView, pad, pad + this.rowHeight + MathKt.roundToInt(12.0f * this.density));
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        this.recipe.getClass();
        int pad = MathKt.roundToInt(20.0f * this.density);
        int extraHeightSpec = pad * 2;
        // The padding is on both sides, so 400px at density 1 leaves 360px of content width;
        // widths narrower than the padding give 0.
        int contentWidth = width - extraHeightSpec;
        if (contentWidth < 0) {
            contentWidth = 0;
        }
        // The gap is capped at the content width so that itemsWidth is never negative.
        int gap = Math.min(MathKt.roundToInt(this.density * 24.0f), contentWidth);
        this.gap = gap;
        int itemsWidth = contentWidth - gap;
        int rawFirst = MathKt.roundToInt(((float) itemsWidth) / 2.0f);
        int rawSecond = itemsWidth - rawFirst;
        // Offsets the rounding of the half width so both columns fill itemsWidth.
        int remainder = RangesKt.coerceIn(itemsWidth - rawFirst * 2, -1, 1);
        int firstWidth = rawFirst + remainder;
        this.firstWidth = firstWidth;
        int secondWidth = rawSecond - remainder;
        this.secondWidth = secondWidth;
        // Children choose their own height; the row takes the taller of the two.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.first.measure(View.MeasureSpec.makeMeasureSpec(firstWidth, View.MeasureSpec.EXACTLY), unspecified);
        this.second.measure(View.MeasureSpec.makeMeasureSpec(secondWidth, View.MeasureSpec.EXACTLY), unspecified);
        this.rowHeight = Math.max(this.first.getMeasuredHeight(), this.second.getMeasuredHeight());
        int supplementalHeight = 0;
        ParagraphView paragraphView = this.supporting;
        if (paragraphView != null && paragraphView.getVisibility() != View.GONE) {
            // The paragraph may be narrower than the content width, and it adds its height plus
            // the 12dp gap.
            this.supporting.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST), unspecified);
            supplementalHeight = MathKt.roundToInt(12.0f * this.density) + this.supporting.getMeasuredHeight();
        }
        setMeasuredDimension(width, this.rowHeight + extraHeightSpec + supplementalHeight);
    }

    public final void place(View view, int left, int top) {
        // Direction 1 is right-to-left: the left offset is measured from the right edge, using
        // this view's current width.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            left = getWidth() - left - view.getMeasuredWidth();
        }
        view.layout(left, top, view.getMeasuredWidth() + left, top + view.getMeasuredHeight());
    }

    public final void setDensity(float density) {
        // Layout is requested only on a real change, because padding and gaps are all derived from
        // density.
        if (this.density != density) {
            this.density = density;
            requestLayout();
        }
    }
}
