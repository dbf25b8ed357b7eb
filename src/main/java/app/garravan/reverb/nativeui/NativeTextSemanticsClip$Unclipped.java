/*
 * A clip variant with no fields and a shared INSTANCE; every Unclipped object equals every other.
 */
package app.garravan.reverb.nativeui;

/// No clip applies.
public final class NativeTextSemanticsClip$Unclipped implements NativeTextSemanticsClip {
  public static final NativeTextSemanticsClip$Unclipped INSTANCE = new NativeTextSemanticsClip$Unclipped();

  @Override
  public boolean equals(final Object other) {
    if (this == other) return true;
    return other instanceof NativeTextSemanticsClip$Unclipped;
  }

  @Override
  public int hashCode() {
    // A fixed hash keeps every instance consistent with equals.
    return 1667096098;
  }

  @Override
  public String toString() {
    return "Unclipped";
  }
}
