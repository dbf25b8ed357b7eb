/*
 * Holds fixed detail-card dimensions in dp (radii, marker size, padding, gaps) with value-style
 * equals, hashCode and toString. The sizes match the literals NativeDetailCardRow.onMeasure uses,
 * though that method does not read them.
 */
package garravan.ui.components;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class NativeDetailCardStyle {
  private final float groupRadiusDp = 20.0F;
  private final float markerRadiusDp = 14.0F;
  private final int markerSizeDp = 44;
  private final int markerGlyphSizeDp = 22;
  private final int paddingDp = 16;
  private final int gapDp = 14;
  private final int compactPaddingDp = 12;
  private final int compactGapDp = 8;
  private final int bodyGapDp = 2;

  /**
   * Every field is a fixed initializer, so all instances hold identical values and compare equal;
   * only the two radii are actually compared.
   */
  public boolean equals(@Nullable Object other) {
    if (this == other) return true;
    if (!(other instanceof NativeDetailCardStyle)) return false;
    NativeDetailCardStyle that = (NativeDetailCardStyle) other;
    return Float.compare(this.groupRadiusDp, that.groupRadiusDp) == 0
        && Float.compare(this.markerRadiusDp, that.markerRadiusDp) == 0;
  }

  /**
   * Combines all nine fields with the usual multiply-by-31 scheme, which yields the same hash for
   * every instance.
   */
  public int hashCode() {
    int result = Float.hashCode(groupRadiusDp);
    result = 31 * result + Float.hashCode(markerRadiusDp);
    result = 31 * result + markerSizeDp;
    result = 31 * result + markerGlyphSizeDp;
    result = 31 * result + paddingDp;
    result = 31 * result + gapDp;
    result = 31 * result + compactPaddingDp;
    result = 31 * result + compactGapDp;
    result = 31 * result + bodyGapDp;
    return result;
  }

  @NonNull
  public String toString() {
    return "NativeDetailCardStyle(groupRadiusDp="
        + groupRadiusDp
        + ", markerRadiusDp="
        + markerRadiusDp
        + ", markerSizeDp="
        + markerSizeDp
        + ", markerGlyphSizeDp="
        + markerGlyphSizeDp
        + ", paddingDp="
        + paddingDp
        + ", gapDp="
        + gapDp
        + ", compactPaddingDp="
        + compactPaddingDp
        + ", compactGapDp="
        + compactGapDp
        + ", bodyGapDp="
        + bodyGapDp
        + ")";
  }
}
