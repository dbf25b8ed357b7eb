package app.garravan.reverb;

/**
 * Immutable pair of start and end positions in seconds, with value-based equality. Nothing checks
 * that start comes before end; both are stored exactly as passed.
 */
public final class RangeEditValues {
   public final float startSeconds;
   public final float endSeconds;

   public RangeEditValues(float startSeconds, float endSeconds) {
      this.startSeconds = startSeconds;
      this.endSeconds = endSeconds;
   }

   @Override
   public String toString() {
      float start = this.startSeconds;
      float end = this.endSeconds;
      return "RangeEditValues(startSeconds=" + start + ", endSeconds=" + end + ")";
   }

   @Override
   public int hashCode() {
      // Hash is Float.hashCode(startSeconds) * 31 + Float.hashCode(endSeconds).
      int result = Float.hashCode(this.startSeconds) * 31;
      return result + Float.hashCode(this.endSeconds);
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof RangeEditValues) {
            RangeEditValues values = (RangeEditValues)other;
            // Float.compare treats NaN as equal to NaN and keeps 0.0f and -0.0f distinct. This
            // matches Float.hashCode, so equal instances always hash alike.
            if (Float.compare(this.startSeconds, values.startSeconds) != 0) {
               return false;
            }

            if (Float.compare(this.endSeconds, values.endSeconds) != 0) {
               return false;
            }

            return true;
         }

         return false;
      }

      return true;
   }
}
