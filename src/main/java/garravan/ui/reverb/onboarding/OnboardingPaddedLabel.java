/*
 * Wraps a ParagraphView in fixed insets of 14 dp left and right and 8 dp top and bottom, and sizes
 * itself to the label plus those insets. onMeasure shrinks the parent's constraints by the insets
 * before measuring the label. onLayout then places the label at the inset offset using that
 * measured size, so measure must run before layout.
 */
package garravan.ui.reverb.onboarding;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.math.MathKt;

import garravan.ui.text.view.ParagraphView;
import garravan.ui.unit.DensityWithConverter;

/**
 * Hosts a paragraph label inset by fixed horizontal and vertical padding,
 * and reports the label size plus that padding.
 */
public final class OnboardingPaddedLabel extends ViewGroup {
    public final ParagraphView label;
    public final int horizontalInset;
    public final int verticalInset;

    public OnboardingPaddedLabel(Context context, ParagraphView label, DensityWithConverter converter) {
        super(context);
        this.label = label;
        float density = converter.density;
        // Insets use the converter's density rather than resources; e.g. density 2.5 gives 35 px
        // horizontally and 20 px vertically.
        horizontalInset = MathKt.roundToInt(14F * density);
        verticalInset = MathKt.roundToInt(density * 8F);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so the container adds no accessibility node of its
        // own.
        setImportantForAccessibility(2);
        setClipChildren(false);
        setClipToPadding(false);
        addView(label);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ParagraphView child = label;
        int insetX = horizontalInset;
        int insetY = verticalInset;
        // Only the leading and top insets are applied here; the trailing and bottom space exists
        // because onMeasure adds each inset twice.
        child.layout(insetX, insetY, child.getMeasuredWidth() + insetX, child.getMeasuredHeight() + insetY);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = horizontalInset * 2;
        int makeMeasureSpec;
        // An unbounded width stays unbounded for the label; a bounded one loses both insets,
        // floored at 0, and keeps its mode, e.g. EXACTLY 300 with 28 px of insets gives the label
        // EXACTLY 272.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == 0) {
            makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        } else {
            int size = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
            if (size < 0) {
                size = 0;
            }
            makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.getMode(widthMeasureSpec));
        }
        int verticalPadding = verticalInset * 2;
        int makeMeasureSpec2;
        if (View.MeasureSpec.getMode(heightMeasureSpec) == 0) {
            makeMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(0, 0);
        } else {
            int size2 = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
            if (size2 < 0) {
                size2 = 0;
            }
            makeMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(size2, View.MeasureSpec.getMode(heightMeasureSpec));
        }
        label.measure(makeMeasureSpec, makeMeasureSpec2);
        // resolveSize fits label size plus padding to the parent's spec; e.g. a label 180 px wide
        // under AT_MOST 300 with 28 px of insets reports 208.
        setMeasuredDimension(
                View.resolveSize(label.getMeasuredWidth() + horizontalPadding, widthMeasureSpec),
                View.resolveSize(label.getMeasuredHeight() + verticalPadding, heightMeasureSpec));
    }
}
