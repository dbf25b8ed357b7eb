/*
 * A view group that takes one of six arrangements, chosen by the constructor used and stored in
 * kind, and branches on that value in onMeasure, onLayout and accessibility child collection. Two
 * untyped slots carry the parts: appearance holds the main child or a style holder, and mark holds
 * the second child or a helper view. Each branch casts them to the types its constructor stored.
 * bind restyles only headers built as kind 0, and setAppearance only those built as kind 3. Both
 * cast mark and appearance without checks, so calling either on another kind fails at the cast.
 */
package garravan.ui.reverb;

import androidx.core.util.Pools;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import garravan.ui.common.SlotHolder3;

import java.util.ArrayList;

import kotlin.math.MathKt;
import kotlin.ULong;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.components.NativeChoicesKt;
import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeDetailCardMarker;
import garravan.ui.components.NativeDetailCardStyle;
import garravan.ui.components.NativeDropdown;
import garravan.ui.components.NativeFloatingPanelRecipe;
import garravan.ui.components.NativeGroupLayout;
import garravan.ui.components.NativeModalTextSurface;
import garravan.ui.components.RequestValueReference;
import garravan.ui.components.waveform.WaveformMarkerView;
import garravan.ui.graphics.Color;
import garravan.ui.graphics.Matrix;
import garravan.ui.graphics.colorspace.ColorSpaces;
import garravan.ui.graphics.NoiseTileCacheLambda;
import garravan.ui.interaction.view.RowIndication;
import garravan.ui.text.NativeTypography;
import garravan.ui.text.TextStyle;
import garravan.ui.text.view.NativeSourceAccessibilityNode;
import garravan.ui.text.view.ParagraphView;
import garravan.ui.unit.DensityWithConverter;

public final class AboutBrandHeader extends ViewGroup {
    // Selects which of the hosted layouts this view measures and lays out.
    public final byte kind;
  /**
   * Holds an SlotHolder3 style holder for kind 0, the start NativeDropdown for 1, the centred
   * content view for 2, a NativeGroupLayout for 3, a WaveformMarkerView for 4 and a
   * LibraryEmptySymbol for 5. It is not final because bind replaces it.
   */
  public Object appearance;
  /**
   * Holds the identity mark (kind 0), the end dropdown (1), the caller's view (2, possibly null
   * and not added as a child), the repository row (3), the range endpoint (4) or the timeline that
   * converts dp insets (5).
   */
  public final View mark;

    /**
     * Kind 0 has a single identity mark child, styled at once by bind, which stores the style
     * holder again.
     */
    public AboutBrandHeader(
      Context context,
      SlotHolder3 appearance,
      ReverbAboutDetails details) {
    super(context);
    this.kind = 0;
    this.appearance = (Object) appearance;
    this.mark = new ReverbIdentityMarkView(context);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(this.mark);
    bind((SlotHolder3) this.appearance, details);
  }

  /**
   * Kind 4 stacks a waveform and an endpoint view over the same full bounds. The endpoint is added
   * last, so it draws on top.
   */
  public AboutBrandHeader(
      Context context,
      ReverbRangeTimelineView timeline) {
    super(context);
    this.kind = 4;
    final WaveformMarkerView waveform = new WaveformMarkerView(context, timeline.getDensity());
    this.appearance = (Object) waveform;
    this.mark = new NativeRangeEndpointView(context);
    // Clipping is off for children and padding, so both layers may draw past this view's bounds.
    setClipChildren(false);
    setClipToPadding(false);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // The endpoint is hidden from normal traversal; addChildrenForAccessibility decides separately
    // whether to report it.
    mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(waveform);
    addView(mark);
  }

  /**
   * Kind 3 wraps a repository row in a NativeGroupLayout. The row goes into the layout's content,
   * not directly into this view, and setAppearance then styles both.
   */
  public AboutBrandHeader(
      Context context,
      SlotHolder3 appearance,
      ReverbAboutDetails details,
      NoiseTileCacheLambda onOpen) {
    super(context);
    this.kind = 3;
    final NativeModalTextSurface surface = NativeModalTextSurface.INSTANCE;
    final Function1 invalidate = new RequestValueReference(1, surface, NativeModalTextSurface.class, "invalidate",
        "invalidate(Landroid/view/View;)V", 0, (byte) 13);
    final NativeGroupLayout layout = new NativeGroupLayout(context, 20.0F, 1, invalidate);
    this.appearance = (Object) layout;
    this.mark = new AboutRepositoryRow(context, appearance, details, (Function0) onOpen);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    final NativeGroupLayout.LayoutParams params = new NativeGroupLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The row fills the layout's width and wraps its height.
    layout.getContent$app().addView(this.mark, params);
    addView(layout);
    // This must run after mark and appearance are assigned, because setAppearance casts both.
    setAppearance(appearance, details);
  }

  /**
   * Kind 2 shows one centred view and prefers the marker's text over the given view. The given
   * view is still kept in mark, even when it is not the displayed child, and onMeasure uses it
   * only to pick a sizing rule.
   */
  public AboutBrandHeader(
      NativeDetailCardMarker marker,
      View view,
      Context context,
      NativeDetailCardStyle style) {
    super(context);
    this.kind = 2;
    this.mark = view;
    final ParagraphView text = (ParagraphView) marker.text;
    // If both the marker text and the given view are null, construction ends with an exception.
    if (text != null) {
      view = text;
    } else if (view == null) {
      DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
      throw null;
    }
    this.appearance = (Object) view;
    setClipChildren(false);
    setClipToPadding(false);
    addView(view);
  }

  /**
   * Kind 5 adds no children. It keeps the symbol (the time bubble), which is measured and centred,
   * and the timeline used for its dp insets.
   */
  public AboutBrandHeader(
      Context context,
      LibraryEmptySymbol symbol,
      ReverbRangeTimelineView timeline) {
    super(context);
    this.kind = 5;
    this.appearance = (Object) symbol;
    this.mark = timeline;
  }

  /**
   * Kind 1 places two dropdowns side by side, start first, splitting the width as onMeasure
   * decides.
   */
  public AboutBrandHeader(
      Context context,
      NativeDropdown start,
      NativeDropdown end) {
    super(context);
    this.kind = 1;
    this.appearance = (Object) start;
    this.mark = end;
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    setFocusable(false);
    addView(start);
    addView(end);
  }

  /**
   * Stores the new style holder. Only when the details' identity differs from the one the mark
   * already shows does it switch visibility between the brand mark and the monochrome image. For
   * the Reverb identity the brand palette is refreshed on every call. The monochrome image is then
   * reset to no tint, no colour filter and centre fit, and the mark's description is set to the
   * details' name.
   */
  public void bind(SlotHolder3 a, ReverbAboutDetails details) {
    appearance = (Object) a;
    final ReverbIdentityMarkView identityMark = (ReverbIdentityMarkView) mark;
    final ReverbProductIdentity$Reverb identity = details.identity;
    final ReverbBrandMarkView brand = identityMark.reverb;
    final ReverbIdentityMarkView$monochrome$1 monochrome = identityMark.monochrome;
    identityMark.setRoundedClippingEnabled(false);
    final ReverbProductIdentity$Reverb reverb = ReverbProductIdentity$Reverb.INSTANCE;
    if (!identity.equals(identityMark.identity)) {
      identityMark.identity = identity;
      brand.setVisibility(identity.equals(reverb) ? View.VISIBLE : View.GONE);
      monochrome.setVisibility(!identity.equals(reverb) ? View.VISIBLE : View.GONE);
      if (!identity.equals(reverb)) {
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
        return;
      }
      // When switching to the Reverb identity the monochrome image is emptied, since only the
      // brand mark is visible then.
      monochrome.setImageResource(0);
    }
    if (identity.equals(reverb)) {
      brand.refreshResourcePalette();
    }
    monochrome.setImageTintList(null);
    monochrome.clearColorFilter();
    monochrome.getDrawable();
    monochrome.setScaleType(ImageView.ScaleType.FIT_CENTER);
    identityMark.setContentDescription(details.name);
    // A new style holder can carry a different brandSizeDp, which onMeasure uses to size the mark,
    // so layout is requested.
    requestLayout();
  }

  /**
   * Reads the recipe roles from mGlyphChecker, the theme from mSpanFactory and the typography from
   * mMetadataRepo. The group layout gets a 20 dp corner radius and the palette's high surface
   * container colour. The row's icon and indication follow onSurface, its title uses the recipe's
   * title role and its label uses the detail role.
   */
  public void setAppearance(SlotHolder3 appearance, ReverbAboutDetails details) {
    final NativeGroupLayout layout = (NativeGroupLayout) this.appearance;
    final NativeFloatingPanelRecipe recipe = (NativeFloatingPanelRecipe) appearance.mGlyphChecker;
    layout.setCornerRadiusDp(20.0F);
    final ReverbTheme theme = (ReverbTheme) appearance.mSpanFactory;
    final NativeColorScheme palette = (NativeColorScheme) theme.palette;
    layout.setSurfacePreset$app(palette.surfacePreset);
    layout.setPalette(palette.surfaceContainerHigh, 0);
    final AboutRepositoryRow row = (AboutRepositoryRow) this.mark;
    // The row keeps its own reference to the current style holder.
    row.setAppearance(appearance);
    row.getIcon().setColor(palette.onSurface);
    final ParagraphView title = row.getTitle();
    final NativeTypography typography = (NativeTypography) appearance.mMetadataRepo;
    final TextStyle style = typography.get(recipe.getTitleRole());
    final DensityWithConverter density = (DensityWithConverter) theme.density;
    final Pools.SimplePool fontResolver = (Pools.SimplePool) theme.fontResolver;
    title.setTypography(style, density, fontResolver);
    final TextStyle titleStyle = typography.get(recipe.getTitleRole());
    final int onSurface = palette.onSurface;
    final long color = titleStyle.getColor();
    // The title colour comes from the title style when it is specified and otherwise falls back to
    // onSurface. For example, a style whose colour is Color.Unspecified gives palette.onSurface.
    title.animateTextColor(color != Matrix.Color(0f, 0f, 0f, 0f, ColorSpaces.Unspecified) ? Matrix.toArgb_2YUtA_w(color) : onSurface);
    final ParagraphView label = row.getLabel();
    label.setTypography(typography.get(recipe.getDetailRole()), density, fontResolver);
    label.animateTextColor(palette.onSurfaceVariant);
    title.setText(details.repositoryTitle);
    // The label text is fixed and does not come from details.
    label.setText("example-org/reverb");
    final RowIndication indication = row.getIndication();
    indication.updateColor(onSurface);
    // Only the row requests layout, since its text and typography changed.
    row.requestLayout();
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    switch (kind) {
      // The mark is sized from brandSizeDp times density, with its width capped at the available
      // width. For example, 48 dp at density 2.5 gives 120 px, and with 100 px available the mark
      // is 100 wide and 120 tall. The header takes the full spec width and the mark's height.
      case 0: {
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final SlotHolder3 recipeHolder = (SlotHolder3) appearance;
        final int markSize = MathKt.roundToInt(((NativeFloatingPanelRecipe) recipeHolder.mGlyphChecker).getBrandSizeDp()
            * ((DensityWithConverter) ((ReverbTheme) recipeHolder.mSpanFactory).density).density);
        mark.measure(
        View.MeasureSpec.makeMeasureSpec(Math.min(width, markSize), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(markSize, View.MeasureSpec.EXACTLY));
        setMeasuredDimension(width, mark.getMeasuredHeight());
        break;
      }
      case 1: {
        final NativeDropdown end = (NativeDropdown) mark;
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final NativeDropdown start = (NativeDropdown) appearance;
        final boolean startVisible = start.getVisibility() != View.GONE;
        final boolean endVisible = end.getVisibility() != View.GONE;
        // With both dropdowns gone, the header keeps its width but resolves to zero height.
        if (!startVisible && !endVisible) {
          setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(0, heightMeasureSpec));
        } else {
          // Visible dropdowns share the width. Two visible ones split it in half, and a single one
          // takes all of it. The end one always gets the remainder, so with 301 px the start gets
          // 150 and the end 151.
          final int startWidth;
          if (!startVisible) {
            startWidth = 0;
          } else if (endVisible) {
            startWidth = width / 2;
          } else {
            startWidth = width;
          }
          final int endWidth = width - startWidth;
          // Both dropdowns get the taller of their intrinsic heights at their own widths, bounded
          // by the height spec, so they line up.
          final int height = View.resolveSize(Math.max(startVisible ? start.intrinsicHeight(startWidth) : 0,
              endVisible ? end.intrinsicHeight(endWidth) : 0), heightMeasureSpec);
          if (startVisible) {
            start.measure(View.MeasureSpec.makeMeasureSpec(startWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
          }
          if (endVisible) {
            end.measure(View.MeasureSpec.makeMeasureSpec(endWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
          }
          setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), height);
        }
        break;
      }
      case 2: {
        final View content = (View) appearance;
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // When a view was passed in, the content is forced to a 22 dp square clamped to the
        // available size, such as 55 px at density 2.5. Otherwise it may grow up to the available
        // size, with negative sizes treated as zero. The header always reports the spec sizes.
        if (mark != null) {
          final int iconSize = MathKt.roundToInt(22.0F * getResources().getDisplayMetrics().density);
          content.measure(NativeChoicesKt.cardExact(iconSize > width ? width : iconSize),
              NativeChoicesKt.cardExact(iconSize > height ? height : iconSize));
        } else {
          content.measure(View.MeasureSpec.makeMeasureSpec(width < 0 ? 0 : width, View.MeasureSpec.AT_MOST),
              View.MeasureSpec.makeMeasureSpec(height >= 0 ? height : 0, View.MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(width, height);
        break;
      }
      case 3: {
        final View layout = (NativeGroupLayout) appearance;
        // The group layout receives the original specs, and the header adopts whatever size it
        // chooses.
        layout.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(layout.getMeasuredWidth(), layout.getMeasuredHeight());
        break;
      }
      case 4: {
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        final WaveformMarkerView waveform = (WaveformMarkerView) appearance;
        // Both layers are measured exactly at the full spec size, so they overlap one to one.
        waveform.measure(ReverbRangeTimelineView.Companion.exact(width), ReverbRangeTimelineView.Companion.exact(height));
        ((NativeRangeEndpointView) mark).measure(ReverbRangeTimelineView.Companion.exact(width), ReverbRangeTimelineView.Companion.exact(height));
        setMeasuredDimension(width, height);
        break;
      }default: {
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        final View text = (LibraryEmptySymbol) appearance;
        final ReverbRangeTimelineView timeline = (ReverbRangeTimelineView) mark;
        // The text may use the size minus 5 dp on each side horizontally and 2 dp on each side
        // vertically, floored at zero. If dp(5.0F) returns 12, a 100 px width leaves a 76 px
        // limit.
        int maxWidth = width - MathKt.roundToInt(5.0F * timeline.getDensity()) * 2;
        if (maxWidth < 0) {
          maxWidth = 0;
        }
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int maxHeight = height - MathKt.roundToInt(2.0F * timeline.getDensity()) * 2;
        if (maxHeight < 0) {
          maxHeight = 0;
        }
        text.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        setMeasuredDimension(width, height);
        break;
      }}
  }

  @Override
  public final void onLayout(boolean changed, int l, int t, int r, int b) {
    switch (kind) {
      case 0: {
        // The mark is centred horizontally at the top, with the half gap rounded. A 15 px gap
        // gives a left edge of 8.
        final int markLeft = MathKt.roundToInt((getWidth() - mark.getMeasuredWidth()) / 2f);
        mark.layout(markLeft, 0, markLeft + mark.getMeasuredWidth(), mark.getMeasuredHeight());
        break;
      }
      case 1: {
        // Visible dropdowns are placed edge to edge in start-to-end order, each spanning the full
        // height. In RTL each offset is measured from the right edge, so the start dropdown sits
        // rightmost. Gone dropdowns take no space.
        int offset = 0;
        for (int index = 0; index < 2; index++) {
          final View child = index == 0 ? (NativeDropdown) appearance : (NativeDropdown) mark;
          if (child.getVisibility() != View.GONE) {
            final int childLeft;
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
              childLeft = getWidth() - offset - child.getMeasuredWidth();
            } else {
              childLeft = offset;
            }
            child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), getHeight());
            offset += child.getMeasuredWidth();
          }
        }
        break;
      }
      case 2: {
        final View content = (View) appearance;
        // Content is centred on both axes. Content larger than the header gets negative offsets.
        final int contentLeft = MathKt.roundToInt((getWidth() - content.getMeasuredWidth()) / 2f);
        final int contentTop = MathKt.roundToInt((getHeight() - content.getMeasuredHeight()) / 2f);
        content.layout(contentLeft, contentTop, contentLeft + content.getMeasuredWidth(),
            contentTop + content.getMeasuredHeight());
        break;
      }
      case 3: {
        ((NativeGroupLayout) appearance).layout(0, 0, getWidth(), getHeight());
        break;
      }
      case 4: {
        final WaveformMarkerView waveform = (WaveformMarkerView) appearance;
        final NativeRangeEndpointView endpoint = (NativeRangeEndpointView) mark;
        waveform.layout(0, 0, getWidth(), getHeight());
        endpoint.layout(0, 0, getWidth(), getHeight());
        break;
      }default: {
        final View text = (LibraryEmptySymbol) appearance;
        // The symbol is centred using the same rounded half-gap rule.
        final int textLeft = MathKt.roundToInt((getWidth() - text.getMeasuredWidth()) * 0.5F);
        final int textTop = MathKt.roundToInt((getHeight() - text.getMeasuredHeight()) * 0.5F);
        text.layout(textLeft, textTop, textLeft + text.getMeasuredWidth(), textTop + text.getMeasuredHeight());
        break;
      }}
  }

  @Override
  public void addChildrenForAccessibility(ArrayList<View> outChildren) {
    switch (kind) {
      // Kind 4 reports only the endpoint, and only when its importance is YES and its source node
      // is missing or present. The waveform is never reported, and the default traversal is
      // skipped. All other kinds use the default traversal.
      case 4: {
        final NativeRangeEndpointView endpoint = (NativeRangeEndpointView) mark;
        final int importance = endpoint.getImportantForAccessibility();
        if (importance == View.IMPORTANT_FOR_ACCESSIBILITY_YES) {
            Function0 node = endpoint.getSourceAccessibilityNode();
            if (node != null) {
                NativeSourceAccessibilityNode it = (NativeSourceAccessibilityNode) node.invoke();
                if (it != null && !it.present) {
                    return;
                }
            }

            (outChildren).add((View) (endpoint));
        }return;
      }}
    super.addChildrenForAccessibility(outChildren);
  }
}
