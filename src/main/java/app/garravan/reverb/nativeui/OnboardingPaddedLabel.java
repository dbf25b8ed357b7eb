/*
 * Wraps a single paragraph view in a view group that adds fixed insets of 14 dp on the left and
 * right and 8 dp on top and bottom. Measuring first shrinks the parent's constraints by the insets
 * and measures the label, then adds the insets back to the label's size. Layout places the label
 * at the inset offset.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.math.MathKt;

import garravan.ui.unit.DensityWithConverter;

public final class OnboardingPaddedLabel extends ViewGroup {
    public final ParagraphView label;
    public final int horizontalInset;
    public final int verticalInset;

    public OnboardingPaddedLabel(
            @androidx.annotation.NonNull Context context,
            @androidx.annotation.NonNull ParagraphView label,
            @androidx.annotation.NonNull DensityWithConverter densityWithConverter
    ) {
        super(context);
        this.label = label;
        float density = densityWithConverter.density;
        // Insets are rounded to whole pixels once here, e.g. density 2.5 gives 35 px and 20 px. A
        // later density change is not picked up.
        this.horizontalInset = MathKt.roundToInt(14.0f * density);
        this.verticalInset = MathKt.roundToInt(8.0f * density);
        // Only this wrapper is excluded from accessibility; the label child is still reported.
        // Clipping is off, so the label's drawing may extend past this view's bounds.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClipChildren(false);
        setClipToPadding(false);
        addView(label);
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ParagraphView child = this.label;
        // The left inset is used whatever the layout direction; because both sides use the same
        // inset, the padding is still symmetric.
        int childLeft = this.horizontalInset;
        child.layout(
                childLeft,
                this.verticalInset,
                childLeft + child.getMeasuredWidth(),
                this.verticalInset + child.getMeasuredHeight()
        );
    }
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = this.horizontalInset * 2;

        int widthSpec;
        // Unspecified constraints stay unspecified. Otherwise the size minus both insets is passed
        // on with the parent's mode, clamped at 0 so a parent narrower than the insets never
        // yields a negative size.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else {
            int remaining = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
            if (remaining < 0) {
                remaining = 0;
            }
            widthSpec = MeasureSpec.makeMeasureSpec(remaining, MeasureSpec.getMode(widthMeasureSpec));
        }
        int verticalPadding = this.verticalInset * 2;

        int heightSpec;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else {
            int remaining = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
            if (remaining < 0) {
                remaining = 0;
            }
            heightSpec = MeasureSpec.makeMeasureSpec(remaining, MeasureSpec.getMode(heightMeasureSpec));
        }
        this.label.measure(widthSpec, heightSpec);

        int measuredWidth = this.label.getMeasuredWidth();
        int measuredHeight = this.label.getMeasuredHeight();
        // Example: width AT_MOST 300 at density 2 gives the label AT_MOST 244, and a 200 px label
        // makes this view 256 px wide. resolveSize caps the result for AT_MOST and takes the spec
        // size for EXACTLY.
        setMeasuredDimension(
                View.resolveSize(measuredWidth + horizontalPadding, widthMeasureSpec),
                View.resolveSize(measuredHeight + verticalPadding, heightMeasureSpec)
        );
    }
}
