package app.garravan.reverb;

/**
 * Wraps a single RangeEditValues. Two updates are equal exactly when their values are, because
 * equals, hashCode and toString all delegate to it.
 */
public final class RangeEditUpdate {
   public final RangeEditValues values;

   public RangeEditUpdate(RangeEditValues values) {
      this.values = values;
   }

   @Override
   public String toString() {
      return "RangeEditUpdate(values=" + this.values + ")";
   }

   @Override
   public int hashCode() {
      // values is used without a null check, so a null value makes hashCode and equals throw
      // NullPointerException.
      return this.values.hashCode();
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RangeEditUpdate)) {
         return false;
      } else {
         RangeEditUpdate update = (RangeEditUpdate)other;
         return this.values.equals(update.values);
      }
   }
}
