/*
 * An immutable pair of integer coordinates with value equality over x and y.
 */
package app.garravan.reverb.nativeui;

/// Placement for a mounted tooltip.
public final class NativeTooltipPlacement {
  /// Horizontal position.
  public final int x;

  /// Vertical position.
  public final int y;

  public NativeTooltipPlacement(final int x, final int y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) return true;
    if (!(other instanceof NativeTooltipPlacement)) return false;
    final NativeTooltipPlacement that = (NativeTooltipPlacement) other;
    // x is checked first, and y decides only when the x values match.
    if (!(x == that.x)) return false;
    return y == that.y;
  }

  @Override
  public int hashCode() {
    // Example: x of 3 and y of 4 hash to 3 times 31 plus 4, which is 97.
    return (Integer.hashCode(x) * 31 + Integer.hashCode(y));
  }

  @Override
  public String toString() {
    return "NativeTooltipPlacement(x=" + x + ", y=" + y + ")";
  }
}
