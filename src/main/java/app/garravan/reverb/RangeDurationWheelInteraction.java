/*
 * Value object describing the current duration wheel interaction: an optional RangeEditTarget,
 * whether a commit is allowed, and a generation number. RangeInputGesture checks the target and
 * generation against a snapshot to tell whether a wheel interaction has started since a gesture
 * began.
 */
package app.garravan.reverb;

import garravan.ui.reverb.RangeEditTarget;

public final class RangeDurationWheelInteraction {
   public final RangeEditTarget target;
   public final boolean commitAllowed;
   public final long generation;

   public RangeDurationWheelInteraction(RangeEditTarget target, boolean commitAllowed, long generation) {
      this.target = target;
      this.commitAllowed = commitAllowed;
      this.generation = generation;
   }

   /**
    * Builds an instance with no target and commits disallowed; bit 4 of mask forces the generation
    * to 0. Example: mask 4 or 5 with generation 9 gives 0, while mask 0 keeps 9.
    */
   public RangeDurationWheelInteraction(int mask, long generation) {
      this(null, false, (mask & 4) != 0 ? 0L : generation);
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RangeDurationWheelInteraction)) {
         return false;
      } else {
         RangeDurationWheelInteraction interaction = (RangeDurationWheelInteraction)other;
         // target is compared by reference, not with equals, so two distinct but equal targets
         // make the instances unequal.
         if (this.target != interaction.target) {
            return false;
         } else if (this.commitAllowed != interaction.commitAllowed) {
            return false;
         } else {
            return this.generation == interaction.generation;
         }
      }
   }

   @Override
   public int hashCode() {
      int result = this.target == null ? 0 : this.target.hashCode();
      // Computes (hash(target) * 31 + hash(commitAllowed)) * 31 + hash(generation), with a null
      // target counted as 0.
      result = (result * 31 + Boolean.hashCode(this.commitAllowed)) * 31;
      return result + Long.hashCode(this.generation);
   }

   @Override
   public String toString() {
      return "RangeDurationWheelInteraction(target=" + this.target + ", commitAllowed=" + this.commitAllowed + ", generation=" + this.generation + ")";
   }
}
