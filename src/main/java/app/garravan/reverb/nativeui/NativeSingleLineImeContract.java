/*
 * A value type with no fields: every instance equals every other, and hashCode and toString report
 * fixed settings.
 */
package app.garravan.reverb.nativeui;

public final class NativeSingleLineImeContract {
   @Override
   public boolean equals(Object other) {
      return this == other ? true : (other instanceof NativeSingleLineImeContract ? true : false);
   }

   @Override
   public int hashCode() {
      // Only constants are combined, so all instances share one hash, which matches equals.
      return (Integer.hashCode(32769) * 31 + Integer.hashCode(-2113929210)) * 31 + Boolean.hashCode(true);
   }

   @Override
   public String toString() {
      return "NativeSingleLineImeContract(inputType=32769, imeOptions=-2113929210, autoCorrect=true)";
   }
}
