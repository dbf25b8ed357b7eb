/*
 * A clip variant that holds one rectangle, with equality and hash based only on its bounds, so two
 * instances with equal bounds compare equal.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.geometry.Rect;

/// One rectangular clip.
public final class NativeTextSemanticsClip$Rectangle implements NativeTextSemanticsClip {
  public final Rect bounds;

  public NativeTextSemanticsClip$Rectangle(final Rect bounds) {
    this.bounds = bounds;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) return true;
    if (!(other instanceof NativeTextSemanticsClip$Rectangle)) return false;
    final NativeTextSemanticsClip$Rectangle that = (NativeTextSemanticsClip$Rectangle) other;
    // Only the bounds are compared, so bounds must be non-null.
    return bounds.equals(that.bounds);
  }

  @Override
  public int hashCode() {
    return bounds.hashCode();
  }

  @Override
  public String toString() {
    return "Rectangle(bounds=" + bounds + ")";
  }
}
