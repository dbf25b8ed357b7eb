/*
 * Lays out a card row with a leading marker view, a title, an optional body and a fixed-size
 * trailing view, and exposes them as one merged accessibility node. bindCard pushes text and
 * colors from a NativeColorScheme into those children. onMeasure picks one of several arrangements
 * and stores its choices in fields. onLayout reads those fields, so it depends on onMeasure having
 * run for the current size. activateRow runs the onActivate callback, and accessibilityChildren
 * lists what the merged node reads.
 */
package garravan.ui.components;

import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pools;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.builders.ListBuilder;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.geometry.Rect;
import garravan.ui.text.TextStyle;
import garravan.ui.text.view.MergedRowAccessibility;
import garravan.ui.text.view.NativeMergedRowRole;
import garravan.ui.text.view.ParagraphView;
import garravan.ui.unit.DensityWithConverter;

public abstract class NativeDetailCardRow extends NativeControlRow {
  @NonNull public final NativeDetailCardMarker marker;
  @NonNull public final ParagraphView title;
  @NonNull public final ParagraphView body;
  @NonNull public final View trailing;
  public final int trailingWidthDp;
  public final int trailingHeightDp;
  @Nullable public Function0<Unit> onActivate;
  @NonNull public final NativeDetailCardStyle style;

  /**
   * The fields from here down to stackedHeader are pixel sizes and layout choices written by
   * onMeasure and read back by onLayout. rowPadding and rowGap hold either 16/14 dp or the compact
   * 12/8 dp.
   */
  public int rowPadding;
  public int rowGap;
  public int headerHeight;
  public int textHeight;
  /**
   * stackedText is true when the title does not fit beside the marker and trailing view even with
   * compact spacing. stackedHeader additionally moves the trailing view below the marker.
   */
  public boolean stackedText;
  public boolean stackedHeader;
  public boolean bodyVisible;
  /**
   * The first bind sets the text colors directly, so later animateTextColor calls start from
   * scheme colors rather than from the views' initial color.
   */
  public boolean paletteInitialized;

  public NativeDetailCardRow(
      @NonNull Context context,
      @NonNull TextStyle titleStyle,
      @NonNull TextStyle bodyStyle,
      @NonNull DensityWithConverter typography,
      @NonNull Pools.SimplePool paints,
      @NonNull NativeDetailCardMarker marker,
      @NonNull View trailing,
      int trailingWidthDp,
      int trailingHeightDp,
      @Nullable Function0<Unit> onActivate,
      @NonNull NativeDetailCardStyle style,
      @NonNull NativeMergedRowRole role) {
    super(context, role, onActivate);
    this.onActivate = onActivate;
    this.marker = marker;
    this.trailing = trailing;
    this.trailingWidthDp = trailingWidthDp;
    this.trailingHeightDp = trailingHeightDp;
    this.style = style;
    title = new ParagraphView(context, titleStyle, typography, paints, 0);
    body = new ParagraphView(context, bodyStyle, typography, paints, 0);
    // Children may draw past their own bounds and into the row padding without being cut off.
    setClipChildren(false);
    setClipToPadding(false);
    // Title and body are not focused on their own; the row reads them through
    // accessibilityChildren as a single node.
    title.setScreenReaderFocusable(false);
    body.setScreenReaderFocusable(false);
    for (View child : CollectionsKt.listOf((NativeGroupLayout) marker.view, title, body, trailing)) {
      addView(child);
    }
    MergedRowAccessibility mergedRowAccessibility = this.mergedRowAccessibility;
    // The role view is added as the last child, and onLayout stretches it over the whole row.
    addView(mergedRowAccessibility.getRoleView$app());
    setAccessibilityDelegate(mergedRowAccessibility);
    // setForceDarkAllowed exists only from API 29. Turning it off keeps the system from recoloring
    // the scheme colors.
    if (Build.VERSION.SDK_INT >= 29) {
      setForceDarkAllowed(false);
    }
  }

  public final void bindCard(
      @NonNull String titleText,
      @Nullable String bodyText,
      boolean showChevron,
      @NonNull NativeColorScheme colors,
      @Nullable Boolean rowChecked) {
    int primary = colors.onSurface;
    int secondary = colors.onSurfaceVariant;
    // Stored for the superclass before bindAction runs.
    this.rowChecked = rowChecked;
    bindAction(primary, showChevron);
    if (!paletteInitialized) {
      title.setTextColor(primary);
      body.setTextColor(secondary);
      paletteInitialized = true;
    }
    title.setText(titleText);
    title.animateTextColor(primary);
    // The body counts only for non-null, non-empty text. GONE removes it from view, and
    // bodyVisible makes onMeasure, onLayout and accessibilityChildren skip it.
    bodyVisible = bodyText != null && !bodyText.isEmpty();
    body.setVisibility(bodyVisible ? View.VISIBLE : View.GONE);
    // Null is replaced with an empty string, so text from a previous bind does not linger.
    body.setText(bodyText == null ? "" : bodyText);
    body.animateTextColor(secondary);
    int onPrimaryContainer = colors.onPrimaryContainer;
    // The marker uses the container surface and palette, and its optional text and glyph tint both
    // follow onPrimaryContainer.
    NativeGroupLayout markerView = (NativeGroupLayout) marker.view;
    markerView.setSurfacePreset$app(colors.surfacePreset);
    markerView.setPalette(colors.primaryContainer, 0);
    ParagraphView markerText = (ParagraphView) marker.text;
    if (markerText != null) {
      markerText.animateTextColor(onPrimaryContainer);
    }
    Function1 onGlyphTint = (Function1) marker.onGlyphTint;
    if (onGlyphTint != null) {
      onGlyphTint.invoke(onPrimaryContainer);
    }
  }

  public final void setOnActivate(@Nullable Function0<Unit> onActivate) {
    this.onActivate = onActivate;
  }

  @Override
  public boolean getHasRowAction() {
    return onActivate != null;
  }

  @Override
  public boolean getMergesAccessibilityDescendants() {
    return true;
  }

  @Override
  public boolean getHasAccessibilitySemanticNode() {
    return true;
  }

  @Nullable
  @Override
  public final List<View> accessibilityChildren() {
    // Order is marker text (if any), title, body (only when visible), then trailing. For example,
    // a visible switch with no content description is left out.
    ListBuilder children = new ListBuilder();
    ParagraphView markerText = (ParagraphView) marker.text;
    if (markerText != null) {
      children.add(markerText);
    }
    children.add(title);
    if (bodyVisible) {
      children.add(body);
    }
    if (getIncludeTrailingAccessibility() && trailing.getVisibility() == View.VISIBLE) {
      children.add(trailing);
    }
    return children.build();
  }

  /**
   * Overridable. The default is true only for a non-null, non-empty content description.
   */
  public boolean getIncludeTrailingAccessibility() {
    CharSequence trailingDescription = trailing.getContentDescription();
    return trailingDescription != null && trailingDescription.length() != 0;
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Example at density 2 with a 600px width, 24dp trailing and 400px title: normal spacing
    // leaves 600−64−88−48−56=344px, which is too narrow. Compact leaves 600−48−88−48−32=384px,
    // still too narrow, so the text stacks. 552 is not below 88+48+16, so the header stays side by
    // side.
    int rowWidth = MeasureSpec.getSize(widthMeasureSpec);
    rowPadding = dp(16);
    rowGap = dp(14);
    int markerSize = dp(44);
    int trailingWidth = dp(trailingWidthDp);
    int trailingHeight = dp(trailingHeightDp);
    int naturalTitleWidth = title.maxIntrinsicTextWidth();
    int expandedTextWidth =
        Math.max(0, rowWidth - rowPadding * 2 - markerSize - trailingWidth - rowGap * 2);
    if (naturalTitleWidth > expandedTextWidth) {
      // Try compact spacing before falling back to stacking the text below the header.
      rowPadding = dp(12);
      rowGap = dp(8);
      expandedTextWidth =
          Math.max(0, rowWidth - rowPadding * 2 - markerSize - trailingWidth - rowGap * 2);
    }
    stackedText = naturalTitleWidth > expandedTextWidth;
    stackedHeader = stackedText
        && rowWidth - rowPadding * 2 < markerSize + trailingWidth + rowGap;
    headerHeight = stackedHeader
        ? markerSize + rowGap + trailingHeight
        : Math.max(markerSize, trailingHeight);
    int availableTextWidth = stackedText ? Math.max(0, rowWidth - rowPadding * 2) : expandedTextWidth;
    ((NativeGroupLayout) marker.view)
        .measure(NativeChoicesKt.cardExact(markerSize), NativeChoicesKt.cardExact(markerSize));
    trailing.measure(
        NativeChoicesKt.cardExact(trailingWidth),
        NativeChoicesKt.cardExact(trailingHeight));
    // The title and body are capped at the available width with unbounded height, so they wrap to
    // as many lines as needed.
    title
        .measure(
            MeasureSpec.makeMeasureSpec(Math.max(0, availableTextWidth), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    if (bodyVisible) {
      body
          .measure(
              MeasureSpec.makeMeasureSpec(Math.max(0, availableTextWidth), MeasureSpec.AT_MOST),
              MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }
    // A 2dp gap separates the title from the body only when the body is shown.
    textHeight =
        title.getMeasuredHeight()
            + (bodyVisible ? dp(2) + body.getMeasuredHeight() : 0);
    int contentHeight =
        stackedText
            ? headerHeight + rowGap + textHeight
            : Math.max(headerHeight, textHeight);
    setMeasuredDimension(
        View.resolveSize(rowWidth, widthMeasureSpec),
        View.resolveSize(rowPadding * 2 + contentHeight, heightMeasureSpec));
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    // The role view is sized exactly to the row so it covers it completely.
    mergedRowAccessibility
        .getRoleView$app()
        .measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Override
  public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Side by side, the marker is centered in the full height. With stacked text it is centered in
    // the header band, or pinned to the top padding when the header is stacked too.
    int markerTop =
        stackedText
            ? rowPadding
                + (stackedHeader
                    ? 0
                    : Math.round((headerHeight - ((NativeGroupLayout) marker.view).getMeasuredHeight()) / 2f))
            : Math.round((getHeight() - ((NativeGroupLayout) marker.view).getMeasuredHeight()) / 2f);
    // With a stacked header, the trailing view sits below the marker plus one gap; otherwise it is
    // centered like the marker.
    int trailingTop =
        stackedText
            ? rowPadding
                + (stackedHeader
                    ? ((NativeGroupLayout) marker.view).getMeasuredHeight() + rowGap
                    : Math.round((headerHeight - trailing.getMeasuredHeight()) / 2f))
            : Math.round((getHeight() - trailing.getMeasuredHeight()) / 2f);

    placeStart((NativeGroupLayout) marker.view, rowPadding, markerTop);

    int textLeft = stackedText ? rowPadding : rowPadding + ((NativeGroupLayout) marker.view).getMeasuredWidth() + rowGap;
    int textTop =
        stackedText
            ? rowPadding + headerHeight + rowGap
            : Math.round((getHeight() - textHeight) / 2f);
    placeStart(title, textLeft, textTop);
    if (bodyVisible) {
      int bodyTop = textTop + title.getMeasuredHeight() + dp(2);
      placeStart(body, textLeft, bodyTop);
    }

    // Measured from the end edge. Through placeStart's mirroring, in RTL this becomes rowPadding
    // on the left.
    int trailingLeft = getWidth() - rowPadding - trailing.getMeasuredWidth();
    placeStart(trailing, trailingLeft, trailingTop);
    mergedRowAccessibility.getRoleView$app().layout(0, 0, getWidth(), getHeight());
    layoutRowIndication();
  }

  @NonNull
  public final View getTrailing() {
    return trailing;
  }

  @Nullable
  public final Function0<Unit> getOnActivate() {
    return onActivate;
  }

  @Override
  public final void activateRow() {
    if (onActivate != null) {
      onActivate.invoke();
    }
  }

  @Override
  @Nullable
  public Rect getAccessibilityBoundsInView() {
    return null;
  }

  // Positions a child from the start edge, mirroring it in right-to-left layouts.
  public final void placeStart(@NonNull View child, int left, int top) {
    // Example: width 600, left 24 and child width 48 give a mirrored left of 528.
    if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
      left = getWidth() - left - child.getMeasuredWidth();
    }
    child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
  }

  public final int dp(int value) {
    // Rounds to the nearest pixel, so at density 2.625, dp(14) = 36.75 becomes 37.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
