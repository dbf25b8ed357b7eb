/*
 * Stateless singleton claim state. Equality accepts any instance of the class, so a separately
 * created object still equals INSTANCE, and the fixed hash constant keeps hashing consistent with
 * that.
 */
package app.garravan.reverb;

public final class OutputCleanupClaimState$WAIT implements OutputCleanupClaimState {
   public static final OutputCleanupClaimState$WAIT INSTANCE = new OutputCleanupClaimState$WAIT();

   @Override
   public final boolean equals(Object o) {
      return this == o || o instanceof OutputCleanupClaimState$WAIT;
   }

   @Override
   public final int hashCode() {
      return 1614342847;
   }

   @Override
   public final String toString() {
      return "WAIT";
   }
}
