/*
 * Holds a rounded rectangle's size, corner radius and stroke values, with value equality, and
 * answers pointer hit tests against it. contains tests the rounded shape itself. acceptsPointer
 * also accepts points in a widened area when an enabled shape is smaller than a minimum target
 * size.
 */
package app.garravan.reverb.nativeui;

import kotlin.ranges.RangesKt;

public final class ReverbGroupGeometry {
  public final float width;
  public final float height;
  public final float radius;
  public final float strokeWidth;
  public final float strokeRadius;
  public final boolean fillBorder;

  public ReverbGroupGeometry(float width, float height, float radius, float strokeWidth, float strokeRadius, boolean fillBorder) {
    this.width = width;
    this.height = height;
    this.radius = radius;
    this.strokeWidth = strokeWidth;
    this.strokeRadius = strokeRadius;
    this.fillBorder = fillBorder;
  }

  /**
   * The right and bottom edges are exclusive. radius must not exceed half of width or height,
   * since coerceIn throws when its minimum is above its maximum.
   */
  public final boolean contains(float x, float y) {
    if (x < 0f || y < 0f || x >= width || y >= height) {
      return false;
    }
    // NaN passes the bounds check above because every comparison with it is false, so it is
    // rejected here.
    if (!Float.isFinite(x) || !Float.isFinite(y)) {
      return false;
    }
    // Clamping into the rectangle inset by radius leaves dx and dy non-zero only in corner
    // regions, where they measure the offset from the corner's centre. Example: 10 by 10 with
    // radius 4, point (0.5, 0.5) clamps to (4, 4), giving 24.5 > 16, so it is outside.
    float insetX = RangesKt.coerceIn(x, radius, width - radius);
    float insetY = RangesKt.coerceIn(y, radius, height - radius);
    float dx = x - insetX;
    float dy = y - insetY;
    return dx * dx + dy * dy <= radius * radius;
  }

  /**
   * A point inside the shape is accepted even when disabled; other points need an enabled shape
   * that is smaller than minHitTargetPx on at least one side.
   */
  public final boolean acceptsPointer(float x, float y, boolean enabled, float minHitTargetPx) {
    if (contains(x, y)) {
      return true;
    }
    if (!enabled) {
      return false;
    }
    if (width <= 0f || height <= 0f || !Float.isFinite(x) || !Float.isFinite(y)) {
      return false;
    }
    if (width >= minHitTargetPx && height >= minHitTargetPx) {
      return false;
    }
    // Grow the hit area evenly on each side up to the minimum touch target.
    float slopX = Math.max(0f, (minHitTargetPx - width) / 2f);
    float slopY = Math.max(0f, (minHitTargetPx - height) / 2f);
    return x >= -slopX && x <= width + slopX && y >= -slopY && y <= height + slopY;
  }

  /**
   * Float.compare makes NaN equal to NaN and 0.0 differ from -0.0, matching Float.hashCode below.
   */
  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ReverbGroupGeometry)) return false;
    
    ReverbGroupGeometry that = (ReverbGroupGeometry) o;
    
    if (Float.compare(this.width, that.width) != 0) return false;
    if (Float.compare(this.height, that.height) != 0) return false;
    if (Float.compare(this.radius, that.radius) != 0) return false;
    if (Float.compare(this.strokeWidth, that.strokeWidth) != 0) return false;
    if (Float.compare(this.strokeRadius, that.strokeRadius) != 0) return false;
    return this.fillBorder == that.fillBorder;
  }

  @Override
  public final int hashCode() {
    int hash = 0;  
    hash = 31 * hash + Float.hashCode(this.width);
    hash = 31 * hash + Float.hashCode(this.height);
    hash = 31 * hash + Float.hashCode(this.radius);
    hash = 31 * hash + Float.hashCode(this.strokeWidth);
    hash = 31 * hash + Float.hashCode(this.strokeRadius);
    hash = 31 * hash + Boolean.hashCode(this.fillBorder);    
    return hash;
  }

  @Override
  public final String toString() {
    return "ReverbGroupGeometry(width=" + this.width + ", height=" + this.height + ", radius=" + this.radius + ", strokeWidth=" + this.strokeWidth + ", strokeRadius=" + this.strokeRadius + ", fillBorder=" + this.fillBorder + ")";
  }
}
