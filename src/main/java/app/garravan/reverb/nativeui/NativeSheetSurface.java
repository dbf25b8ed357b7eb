package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;

import app.garravan.reverb.R;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

/// Native-owned sheet root: nested layers around a painted, clipped surface
/// that holds the drag handle and the app content.
public final class NativeSheetSurface extends NativeSheetFrame {
  /// The painted sheet surface; its clip child hosts the inset layer.
  public final NativeSheetSurface$PaintedSurface painted;

  /// Layer inside the insets that wraps the overflow content.
  public final NativeSheetFrame predictiveContent;

  /// Layer that carries the handle/content column.
  public final NativeSheetFrame overflowContent;

  /// The drag handle stacked above the app content.
  public final NativeSheetSurface$SheetColumn column;

  /// Content-padding layer mounted inside the surface clip.
  public final NativeSheetSurface$SheetInsets insets;

  /// Outermost layer below the sheet root.
  public final NativeSheetFrame predictiveLayer;

  /// Layer that carries the painted surface.
  public final NativeSheetFrame overflowLayer;

  /// Authored content mounted below the drag handle.
  public final NativeSheetAppContent appContent;

  public ReverbViewEnvironment environment;

  /// Accessibility predicate; children it rejects are dropped from the
  /// accessibility children this view adds.
  public Function1 sourceChildPresent;

  /**
   * Filters only the entries this call appends, leaving anything the caller already put in the
   * list untouched.
   */
  @Override
  public final void addChildrenForAccessibility(final ArrayList<View> output) {
    // Entries at or past this index are the ones added by the superclass call below.
    final var outputSize = output.size();
    super.addChildrenForAccessibility(output);
    final var sourceTest = sourceChildPresent;
    if (sourceTest != null) {
      // Walks backward so each removal leaves the indices still to visit unchanged.
      for (int index = output.size() - 1; index >= outputSize; index -= 1) {
        // The predicate must return a Boolean; a null result or another type throws here.
        if (!(Boolean) sourceTest.invoke(output.get(index))) output.remove(index);
      }
    }
  }

  /**
   * Builds the layer chain root, predictive layer, overflow layer, painted surface, clip, insets,
   * predictive content, overflow content, then column; each view is added to its parent in that
   * order.
   */
  public NativeSheetSurface(
      final Context context,
      final ReverbViewEnvironment environment,
      final NativeSheetDragHandle handle,
      final NativeSheetAppContent appContent
  ) {
    // The environment is stored before the painted surface is built, because its constructor reads
    // the palette from it.
    super(context);
    this.environment = environment;
    this.appContent = appContent;
    predictiveLayer = new NativeSheetFrame(context);
    overflowLayer = new NativeSheetFrame(context);
    painted = new NativeSheetSurface$PaintedSurface(context, this.environment);
    insets = new NativeSheetSurface$SheetInsets(context);
    predictiveContent = new NativeSheetFrame(context);
    overflowContent = new NativeSheetFrame(context);
    column = new NativeSheetSurface$SheetColumn(context, handle, appContent);
    addView(predictiveLayer);
    predictiveLayer.addView(overflowLayer);
    overflowLayer.addView(painted);
    // Everything inside the insets is clipped to the painted surface shape.
    painted.getClip().addView(insets);
    insets.addView(predictiveContent);
    predictiveContent.addView(overflowContent);
    overflowContent.addView(column);
    // The root is an accessibility pane with a titled name, but it is not itself a screen-reader
    // focus stop.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    setAccessibilityPaneTitle(context.getString(R.string.native_sheet_pane_title));
    setScreenReaderFocusable(false);
  }

  public final NativeSheetAppContent getAppContent() {
    return appContent;
  }

  public final NativeSheetSurface$SheetColumn getColumn() {
    return column;
  }

  public final NativeSheetSurface$SheetInsets getInsets() {
    return insets;
  }

  public final NativeSheetFrame getOverflowContent() {
    return overflowContent;
  }

  public final NativeSheetFrame getOverflowLayer() {
    return overflowLayer;
  }

  public final NativeSheetSurface$PaintedSurface getPainted() {
    return painted;
  }

  public final NativeSheetFrame getPredictiveContent() {
    return predictiveContent;
  }

  public final NativeSheetFrame getPredictiveLayer() {
    return predictiveLayer;
  }

  public final Function1 getSourceChildPresent() {
    return sourceChildPresent;
  }

  public final void setSourceChildPresent(final Function1 sourceChildPresent) {
    this.sourceChildPresent = sourceChildPresent;
  }
}
