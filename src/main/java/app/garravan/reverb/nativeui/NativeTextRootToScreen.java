package app.garravan.reverb.nativeui;

import java.util.Arrays;

/// Root-to-screen transform: window position and a private copy of the matrix.
public final class NativeTextRootToScreen {
  public final long windowPosition;

  // Defensive copy of the caller's matrix.
  public final float[] matrix;

  public NativeTextRootToScreen(final float[] matrix, final long windowPosition) {
    this.windowPosition = windowPosition;
    // A null matrix throws here.
    this.matrix = Arrays.copyOf(matrix, matrix.length);
  }
}
