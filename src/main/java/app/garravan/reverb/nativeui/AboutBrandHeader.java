/*
 * Builds the top row of the About screen: a close button in the end corner and the app's brand
 * mark centered across the width. onMeasure sizes both children from the density in the current
 * appearance, and onLayout places them at the top edge. The close button is laid out before the
 * mark so that it can read its measured width. The header itself is marked not important for
 * accessibility, so screen readers reach the two children directly.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.garravan.reverb.R;

import kotlin.math.MathKt;

import garravan.ui.reverb.ReverbBrandMarkView;

public final class AboutBrandHeader extends ViewGroup {
    public final @NonNull ReverbBrandMarkView mark;
    public final @NonNull AboutCloseButton close;
    /**
     * Not final, but onMeasure reads its density on every pass; a new value only takes effect
     * after the next measure.
     */
    public @NonNull AboutContentAppearance appearance;

    public AboutBrandHeader(
        @NonNull Context context,
        @NonNull AboutContentAppearance appearance,
        @NonNull kotlin.jvm.functions.Function0<kotlin.Unit> onClose
    ) {
        super(context);
        this.appearance = appearance;
        // The mark shows the app_name string resource, read once at construction.
        mark = new ReverbBrandMarkView(context, context.getResources().getString(R.string.app_name));
        close = new AboutCloseButton(context, this.appearance, onClose);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(close);
        addView(mark);
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        var width = MeasureSpec.getSize(widthMeasureSpec);
        // The close button is a square 48 dp tall and at most 48 dp wide, and never wider than the
        // header; at density 2.0 and a 400 px width it measures 96 × 96.
        close.measure(
            MeasureSpec.makeMeasureSpec(
                Math.min(
                    width,
                    MathKt.roundToInt(appearance.getDensity().density * 48.0f)
                ),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                MathKt.roundToInt(48.0f * appearance.getDensity().density),
                MeasureSpec.EXACTLY
            )
        );
        // The mark is a 104 dp square with the same width cap; at density 2.0 it measures 208 ×
        // 208, so it sets the header height.
        mark.measure(
            MeasureSpec.makeMeasureSpec(
                Math.min(
                    width,
                    MathKt.roundToInt(appearance.getDensity().density * 104.0f)
                ),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                MathKt.roundToInt(104.0f * appearance.getDensity().density),
                MeasureSpec.EXACTLY
            )
        );
        // The header takes all of the given width whatever the spec mode, and is as tall as its
        // taller child.
        setMeasuredDimension(width, Math.max(close.getMeasuredHeight(), mark.getMeasuredHeight()));
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The close button hugs the end edge: the right edge for left-to-right text, x = 0 for
        // right-to-left. With a 400 px width and a 96 px button, closeLeft is 304.
        var closeLeft = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? 0 : getWidth() - close.getMeasuredWidth();
        close.layout(closeLeft, 0, closeLeft + close.getMeasuredWidth(), close.getMeasuredHeight());
        // The mark is centered whatever the layout direction; (400 − 208) / 2 gives markLeft = 96.
        var markLeft = MathKt.roundToInt((getWidth() - mark.getMeasuredWidth()) / 2.0f);
        mark.layout(markLeft, 0, markLeft + mark.getMeasuredWidth(), mark.getMeasuredHeight());
    }
}
