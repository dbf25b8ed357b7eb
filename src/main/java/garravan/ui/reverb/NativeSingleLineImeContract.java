/*
 * A field-free value describing a single-line text input, whose equality, hash and text form
 * depend on no state.
 */
package garravan.ui.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

// Constant single-line IME settings; all instances are equal.
public final class NativeSingleLineImeContract {
  @Override
  public final boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof NativeSingleLineImeContract)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    // Built only from constants, so every instance hashes the same, matching equals.
    return Boolean.hashCode(true) + FileProvider$$ExternalSyntheticOutline0.m(-2113929210, Integer.hashCode(32769) * 31, 31);
  }

  @Override
  public final String toString() {
    return "NativeSingleLineImeContract(inputType=32769, imeOptions=-2113929210, autoCorrect=true)";
  }
}
