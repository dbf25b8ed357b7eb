/*
 * Holds one silence curve point as a pair of whole numbers, and compares and hashes by both.
 */
package app.garravan.reverb;

/** One curve point: a frequency in Hz and its gate threshold in dB. */
public final class SilencePoint {
  public final int hz;
  /**
   * SilenceGateStream takes the lowest db across the curve's points as its minimum threshold.
   */
  public final int db;

  public SilencePoint(int hz, int db) {
    this.hz = hz;
    this.db = db;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SilencePoint)) {
      return false;
    }
    SilencePoint point = (SilencePoint) o;
    return hz == point.hz && db == point.db;
  }

  @Override
  public int hashCode() {
    return Integer.hashCode(hz) * 31 + Integer.hashCode(db);
  }

  @Override
  public String toString() {
    return "SilencePoint(hz=" + hz + ", db=" + db + ")";
  }
}
