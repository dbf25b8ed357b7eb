/*
 * Holds the measured layout of the silence curve graph: viewport and plot rectangles, the label
 * list and two text sizes. The class compares and hashes by every field, so two layouts can be
 * checked for sameness.
 */
package app.garravan.reverb;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import java.util.List;

/** Label placement for the silence curve graph. */
public final class SilenceCurveLabelGeometry {
  @NonNull public final RectF viewport;
  @NonNull public final RectF plot;
  /**
   * Element type is left open; equality relies on each label's own equals and on list order.
   */
  @NonNull public final List<?> labels;
  public final float tickTextSize;
  public final float valueTextSize;

  public SilenceCurveLabelGeometry(
      @NonNull RectF viewport,
      @NonNull RectF plot,
      @NonNull List<?> labels,
      float tickTextSize,
      float valueTextSize) {
    // References are stored as given, so mutating the rectangles or list afterwards changes this
    // object's equality and hash.
    this.viewport = viewport;
    this.plot = plot;
    this.labels = labels;
    this.tickTextSize = tickTextSize;
    this.valueTextSize = valueTextSize;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SilenceCurveLabelGeometry)) {
      return false;
    }
    SilenceCurveLabelGeometry geometry = (SilenceCurveLabelGeometry) o;
    // RectF equality compares coordinates; Float.compare treats NaN as equal to NaN and tells 0.0
    // from -0.0, matching Float.hashCode.
    return viewport.equals(geometry.viewport)
        && plot.equals(geometry.plot)
        && labels.equals(geometry.labels)
        && Float.compare(tickTextSize, geometry.tickTextSize) == 0
        && Float.compare(valueTextSize, geometry.valueTextSize) == 0;
  }

  @Override
  public int hashCode() {
    // Combines fields in the same order equals checks them, multiplying by 31 at each step.
    int result = viewport.hashCode();
    result = result * 31 + plot.hashCode();
    result = result * 31 + labels.hashCode();
    result = result * 31 + Float.hashCode(tickTextSize);
    return result * 31 + Float.hashCode(valueTextSize);
  }

  @Override
  public String toString() {
    return "SilenceCurveLabelGeometry(viewport=" + viewport + ", plot=" + plot + ", labels=" + labels
        + ", tickTextSize=" + tickTextSize + ", valueTextSize=" + valueTextSize + ")";
  }
}
