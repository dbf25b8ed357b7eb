/*
 * Places a discrete slider above a start label and an end label, padded 16dp horizontally and 12dp
 * vertically, with each value scaled by density. The slider gets the full content width, and the
 * labels are pinned to opposite edges and swap sides in RTL. The group itself is marked not
 * important for accessibility.
 */
package garravan.ui.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import garravan.ui.text.view.ParagraphView;

public final class NativeDiscreteSliderLabels extends ViewGroup {
  @NonNull public final NativeDiscreteSliderView slider;
  @NonNull public final ParagraphView start;
  @NonNull public final ParagraphView end;
  public float density;
  @NonNull public NativeDiscreteSliderStyle style;

  public NativeDiscreteSliderLabels(
      @NonNull Context context,
      @NonNull NativeDiscreteSliderView slider,
      @NonNull ParagraphView start,
      @NonNull ParagraphView end,
      float density,
      @NonNull NativeDiscreteSliderStyle style) {
    super(context);
    this.slider = slider;
    this.start = start;
    this.end = end;
    this.density = density;
    this.style = style;
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(slider);
    addView(start);
    addView(end);
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // The padding covers both sides. At density 2 and width 400, that is 32px each, leaving 336px
    // of content.
    int padding = Math.round(16f * density) * 2;
    int contentWidth = Math.max(0, width - padding);
    slider
        .measure(
            NativeChoicesKt.exact(contentWidth),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    start
        .measure(
            NativeChoicesKt.atMost(contentWidth),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    // The end label gets only the width the start label left over, so they cannot overlap. A 200px
    // start leaves at most 136px.
    end
        .measure(
            NativeChoicesKt.atMost(Math.max(0, contentWidth - start.getMeasuredWidth())),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    int labelHeight = Math.max(start.getMeasuredHeight(), end.getMeasuredHeight());
    // Height is top padding, slider and the taller label plus bottom padding.
    setMeasuredDimension(
        View.resolveSize(width, widthMeasureSpec),
        View.resolveSize(
            labelHeight + Math.round(12f * density) * 2 + slider.getMeasuredHeight(),
            heightMeasureSpec));
  }

  @Override
  public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int horizontalPadding = Math.round(16f * density);
    int verticalPadding = Math.round(12f * density);
    int sliderTop = verticalPadding;
    slider
        .layout(
            horizontalPadding,
            sliderTop,
            getWidth() - horizontalPadding,
            sliderTop + slider.getMeasuredHeight());
    // Labels sit directly under the slider with no extra gap.
    int labelTop = sliderTop + slider.getMeasuredHeight();
    // The start and end labels swap sides in right-to-left layouts.
    boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    View leftLabel = rtl ? end : start;
    View rightLabel = leftLabel == start ? end : start;
    leftLabel.layout(
        horizontalPadding,
        labelTop,
        horizontalPadding + leftLabel.getMeasuredWidth(),
        labelTop + leftLabel.getMeasuredHeight());
    rightLabel.layout(
        getWidth() - horizontalPadding - rightLabel.getMeasuredWidth(),
        labelTop,
        getWidth() - horizontalPadding,
        labelTop + rightLabel.getMeasuredHeight());
  }
}
