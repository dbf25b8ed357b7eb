package app.garravan.reverb.nativeui;

import java.util.Arrays;

import garravan.ui.geometry.Rect;

/// Geometry of one text layer: placement, local clip and a private copy of
/// its matrix.
public final class NativeTextGeometryLayer {
  public final long placement;

  /// Clip rectangle in the layer-local basis.
  public final Rect localClip;

  // Defensive copy of the caller's matrix.
  public final float[] matrix;

  public NativeTextGeometryLayer(
      final float[] matrix,
      final long placement,
      final Rect localClip) {
    this.placement = placement;
    this.localClip = localClip;
    // Later changes to the caller's array do not reach this layer; a null matrix throws.
    this.matrix = Arrays.copyOf(matrix, matrix.length);
  }
}
