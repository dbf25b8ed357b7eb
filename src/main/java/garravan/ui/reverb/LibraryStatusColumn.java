/*
 * Shows a library body's status. The mode given at construction decides which children exist: a
 * progress spinner, a failure message with a retry action, or an empty-state symbol. The created
 * children are stacked top to bottom and centered both ways. The mode never changes, but bind can
 * run again to re-theme the children and swap the retry action. onMeasure sums the child heights
 * into childrenHeight, and onLayout uses that sum to center the stack, so layout relies on a
 * measure pass having run first.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.R;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.components.NativeCircularProgress;
import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.text.NativeTypographyRole;
import garravan.ui.text.view.ParagraphView;

// Loading, failure, retry and empty-state children stacked in a centered column.
public final class LibraryStatusColumn extends ViewGroup
{
  /**
   * bind replaces this, and onMeasure reads the density from it, so a new environment's density
   * takes effect on the next measure.
   */
  public ReverbEnvironment environment;
  public final ReverbLibraryStatusLabels labels;
  public final NativeCircularProgress loading;
  public final ParagraphView failure;
  public final ReverbLibraryTextAction retryButton;
  public final LibraryEmptySymbol empty;
  public int childrenHeight;

  public LibraryStatusColumn(
    Context context,
    ReverbEnvironment environment, LibraryBodyMode mode, View waveformView,
    MonotonicFrameClock frameClock, CoroutineScope animationScope,
    Function0 progressTicker, ReverbLibraryStatusLabels labels,
    Function0 retryAction
  )
  {
    super(context);

    // Each getClass call throws NullPointerException for a null argument, so construction fails at
    // once; retryAction is not checked here.
    environment.getClass();
    mode.getClass();
    waveformView.getClass();
    frameClock.getClass();
    animationScope.getClass();
    progressTicker.getClass();
    labels.getClass();

    this.environment = environment;
    this.labels = labels;
    // Only the children for the given mode are created and the rest stay null; any other mode
    // leaves the column with no children at all.
    loading = mode == LibraryBodyMode.LOADING
      ? new NativeCircularProgress(
          context,
          environment.theme.palette.primary,
          frameClock,
          animationScope,
          progressTicker,
          4.0F
        )
      : null;
    failure = mode == LibraryBodyMode.FAILED
      ? this.environment.paragraph(
          context,
          (String) labels.failure.invoke(),
          NativeTypographyRole.BODY_MEDIUM,
          this.environment.theme.palette
            .onSurfaceVariant
        )
      : null;
    retryButton = mode == LibraryBodyMode.FAILED
      ? new ReverbLibraryTextAction(context, this.environment, waveformView, false)
      : null;
    empty = mode == LibraryBodyMode.EMPTY
      ? new LibraryEmptySymbol(context, this.environment)
      : null;

    // Only the column itself is left out of accessibility; its children can still be reported.
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

    // The order of these calls is the top-to-bottom order, so on failure the message sits above
    // the retry button.
    if (loading != null) addView(loading);
    if (failure != null) addView(failure);
    if (retryButton != null) addView(retryButton);
    if (empty != null) addView(empty);
    bind(this.environment, retryAction);
  }

  // Drops the failure paragraph from the added accessibility children while
  // its own accessibility node is not present.
  @Override
  public final void addChildrenForAccessibility(ArrayList<View> outChildren)
  {
    int previousSize = outChildren.size();
    super.addChildrenForAccessibility(outChildren);
    if (previousSize == outChildren.size()) return;
    if (
      failure == null || failure.getAccessibilityExposed() == null
        || failure.getAccessibilityExposed().invoke()
    ) return;
    // Only the entries this call appended are scanned, from last to first, so a removal never
    // shifts an entry still to be checked and entries collected earlier are never touched.
    for (
      int index = outChildren.size() - 1;
      index >= previousSize;
      --index
    ) if (outChildren.get(index) == failure) outChildren.remove(index);
  }

  public final void bind(ReverbEnvironment environment, Function0 retryAction)
  {
    environment.getClass();
    var scheme = environment.theme.palette;
    this.environment = environment;
    if (loading != null)
    {
      loading.bindSurfacePreset$app(scheme.surfacePreset);
      loading.setColor(scheme.primary);
      loading.setContentDescription(
        getContext().getString(R.string.reverb_loading_recordings)
      );
    }
    if (failure != null)
    {
      environment.bindParagraphStyle(
        failure,
        NativeTypographyRole.BODY_MEDIUM,
        scheme.onSurfaceVariant
      );
    }
    if (retryButton != null)
    {
      retryButton.bind(
        environment,
        (String) labels.retry.invoke(),
        retryAction
      );
    }
    if (empty != null) empty.bind(environment);
    // A new theme can change text metrics and the density behind the fixed child sizes, so a fresh
    // layout pass is requested.
    requestLayout();
  }

  @Override
  public final void onMeasure(int widthSpec, int heightSpec)
  {
    int availableWidth = MeasureSpec.getSize(widthSpec);
    // True for EXACTLY and AT_MOST alike, so it means the height is bounded; only UNSPECIFIED
    // makes it false.
    boolean heightExact = MeasureSpec.getMode(heightSpec)
      != MeasureSpec.UNSPECIFIED;
    int availableHeight = MeasureSpec.getSize(heightSpec);
    childrenHeight = 0;
    int count = getChildCount();
    for (int i = 0; i < count; ++i)
    {
      View child = getChildAt(i);
      // Fixed square sizes for the spinner and the empty symbol; other
      // children size themselves.
      Integer childDimension = child == loading
        ? Integer.valueOf(kotlin.math.MathKt.roundToInt(
            40f * environment.theme.density.density
          ))
        : child == empty
          ? Integer.valueOf(kotlin.math.MathKt.roundToInt(
              84f * environment.theme.density.density
            ))
          : null;
      // The height left below the children measured so far, clamped at zero so a later child never
      // gets a negative size.
      int remainingHeight = Math.max(
        0,
        availableHeight - childrenHeight
      );
      // At density 2.75 the spinner is round(40 × 2.75) = 110 px square and the symbol round(84 ×
      // 2.75) = 231 px, each shrunk to the available width if that is smaller; other children may
      // take up to the full width.
      int measuredWidthSpec = childDimension == null
        ? MeasureSpec.makeMeasureSpec(
            availableWidth,
            MeasureSpec.AT_MOST
          )
        : MeasureSpec.makeMeasureSpec(
            Math.min(availableWidth, childDimension),
            MeasureSpec.EXACTLY
          );
      // Fixed-size children get an exact height, capped at the remaining height when bounded.
      // Others get the remaining height as a limit, or none when unbounded: with 300 px and a 60
      // px message, the retry button gets at most 240 px.
      int measuredHeightSpec = childDimension != null
        ? MeasureSpec.makeMeasureSpec(
            heightExact
              ? Math.min(childDimension, remainingHeight)
              : childDimension,
            MeasureSpec.EXACTLY
          )
        : heightExact
          ? MeasureSpec.makeMeasureSpec(
              remainingHeight,
              MeasureSpec.AT_MOST
            )
          : MeasureSpec.makeMeasureSpec(
              0,
              MeasureSpec.UNSPECIFIED
            );
      child.measure(measuredWidthSpec, measuredHeightSpec);
      childrenHeight += child.getMeasuredHeight();
    }
    setMeasuredDimension(
      resolveSize(availableWidth, widthSpec),
      resolveSize(childrenHeight, heightSpec)
    );
  }

  @Override
  public final void onLayout(
    boolean changed, int l, int t, int r, int b
  )
  {
    // With a height of 500 and childrenHeight of 170, the first child starts at 165; children
    // taller than the view give a negative start and overflow equally above and below.
    int currentTop = kotlin.math.MathKt.roundToInt(
      (getHeight() - childrenHeight) / 2f
    );
    int count = getChildCount();
    for (int i = 0; i < count; ++i)
    {
      View child = getChildAt(i);
      int currentLeft = kotlin.math.MathKt.roundToInt(
        (getWidth() - child.getMeasuredWidth()) / 2f
      );
      child.layout(
        currentLeft,
        currentTop,
        currentLeft + child.getMeasuredWidth(),
        currentTop + child.getMeasuredHeight()
      );
      currentTop += child.getMeasuredHeight();
    }
  }
}
