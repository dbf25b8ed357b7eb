/*
 * Derives, from a pixel size and density, how far the fine-seek spring may travel on each axis for
 * input and for drawing, plus a hit area capped at the view size. Equality and hashing look only
 * at the three inputs.
 */
package app.garravan.reverb.nativeui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.math.MathKt;

public final class SpringFineSeekGeometry {
  public final int width;
  public final int height;
  public final float density;
  public final float inputHorizontalTravel;
  public final float inputVerticalTravel;
  public final float drawHorizontalTravel;
  public final float drawVerticalTravel;
  public final int hitWidth;
  public final int hitHeight;

  public SpringFineSeekGeometry(float density, int width, int height) {
    this.width = width;
    this.height = height;
    this.density = density;
    // Half the size minus 34dp in pixels, floored at 1px; density 2 and width 100 give 50 - 20 -
    // 48 = -18, so 1px.
    float value = ((width * 0.5f) - (10f * density)) - (24f * density);
    this.inputHorizontalTravel = value < 1f ? 1f : value;
    float verticalValue = ((height * 0.5f) - (10f * density)) - (24f * density);
    this.inputVerticalTravel = verticalValue < 1f ? 1f : verticalValue;
    // The same travel computed in dp and floored at 1dp before scaling, so the same case gives 2px
    // rather than 1px.
    float drawHorizontalDp = (((width / density) * 0.5f) - 10f) - 24f;
    this.drawHorizontalTravel = (drawHorizontalDp < 1f ? 1f : drawHorizontalDp) * density;
    float drawVerticalDp = (((height / density) * 0.5f) - 10f) - 24f;
    this.drawVerticalTravel = (drawVerticalDp < 1f ? 1f : drawVerticalDp) * density;
    // 64dp rounded to pixels, never wider or taller than the view itself.
    this.hitWidth = Math.min(width, MathKt.roundToInt(64f * density));
    this.hitHeight = Math.min(height, MathKt.roundToInt(64f * density));
  }

  // Only width, height and density count; every other field derives from them.
  @Override
  public boolean equals(@Nullable Object value) {
    return this == value
        || (value instanceof SpringFineSeekGeometry other
            && width == other.width
            && height == other.height
            && Float.compare(density, other.density) == 0);
  }

  @Override
  public int hashCode() {
    int result = Integer.hashCode(width);
    result = 31 * result + Integer.hashCode(height);
    return 31 * result + Float.hashCode(density);
  }

  @NonNull
  @Override
  public String toString() {
    return "SpringFineSeekGeometry(width=" + width + ", height=" + height + ", density=" + density + ")";
  }
}
