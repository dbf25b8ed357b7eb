/*
 * Holds the four float edges of the graph's plot area as a value object, with equality and hashing
 * over all four edges.
 */
package app.garravan.reverb;

/** Plot bounds of the silence curve graph. */
public final class SilenceCurvePlot {
  public final float left;
  public final float top;
  public final float right;
  public final float bottom;

  /**
   * Nothing checks the order of the edges, so left may exceed right or top exceed bottom.
   */
  public SilenceCurvePlot(float left, float top, float right, float bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SilenceCurvePlot)) {
      return false;
    }
    SilenceCurvePlot plot = (SilenceCurvePlot) o;
    // Float.compare makes NaN edges equal to each other and keeps 0.0 and -0.0 apart, consistent
    // with hashCode.
    return Float.compare(left, plot.left) == 0
        && Float.compare(top, plot.top) == 0
        && Float.compare(right, plot.right) == 0
        && Float.compare(bottom, plot.bottom) == 0;
  }

  @Override
  public int hashCode() {
    int result = Float.hashCode(left);
    result = result * 31 + Float.hashCode(top);
    result = result * 31 + Float.hashCode(right);
    return result * 31 + Float.hashCode(bottom);
  }

  @Override
  public String toString() {
    return "SilenceCurvePlot(left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + ")";
  }
}
