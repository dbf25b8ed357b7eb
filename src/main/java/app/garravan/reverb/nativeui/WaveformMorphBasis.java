/*
 * Fills every table once in the constructor. The count is clamped to at least 2, so the u step
 * divides by at least 1 and u runs from exactly 0 to 1; with 5 points, u is 0, 0.25, 0.5, 0.75, 1.
 */
package app.garravan.reverb.nativeui;

// Precomputed per-point tables for waveform morphing: the normalized position u
// in [0, 1], a unit half-circle profile, and sine/cosine of u at fixed
// frequencies.
public final class WaveformMorphBasis {
  public final int pointCount;
  public final float[] u;
  public final float[] circle;
  public final float[] sin19;
  public final float[] cos19;
  public final float[] sin31;
  public final float[] cos31;
  public final float[] sin67;
  public final float[] cos67;
  public final float[] sin113;
  public final float[] cos113;

  public WaveformMorphBasis(int pointCount) {
    this.pointCount = (pointCount < 2) ? 2 : pointCount;
    this.u = new float[this.pointCount];
    this.circle = new float[this.pointCount];
    this.sin19 = new float[this.pointCount];
    this.cos19 = new float[this.pointCount];
    this.sin31 = new float[this.pointCount];
    this.cos31 = new float[this.pointCount];
    this.sin67 = new float[this.pointCount];
    this.cos67 = new float[this.pointCount];
    this.sin113 = new float[this.pointCount];
    this.cos113 = new float[this.pointCount];
    float denominator = (float) (this.pointCount - 1);
    for (int index = 0; index < this.pointCount; index++) {
      float value = ((float) index) / denominator;
      this.u[index] = value;
      // circle is sqrt(1 - (2u - 1)^2): 0 at both ends, 1 at u = 0.5 and about 0.866 at u = 0.25;
      // a negative value from rounding is clamped to 0 first.
      float normalized = (value - 0.5f) * 2f;
      float bounded = 1f - normalized * normalized;
      this.circle[index] = (float) Math.sqrt((bounded < 0f) ? 0f : bounded);
      // Each frequency is in radians across the whole u range, so u * 19 spans 19 radians, about
      // three full periods.
      this.sin19[index] = (float) Math.sin(value * 19f);
      this.cos19[index] = (float) Math.cos(value * 19f);
      this.sin31[index] = (float) Math.sin(value * 31f);
      this.cos31[index] = (float) Math.cos(value * 31f);
      this.sin67[index] = (float) Math.sin(value * 67f);
      this.cos67[index] = (float) Math.cos(value * 67f);
      this.sin113[index] = (float) Math.sin(value * 113f);
      this.cos113[index] = (float) Math.cos(value * 113f);
    }
  }
}
