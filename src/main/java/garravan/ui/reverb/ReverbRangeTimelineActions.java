/*
 * Holds nine handler objects for the range timeline and gives them value semantics: the
 * constructor stores them as given, and equals, hashCode and toString cover all nine fields in
 * declaration order. Nothing here calls a handler. Three fields, durationSeconds, lastTarget and
 * createGesture, are matched by identity in equals, while the other six use their own equals.
 * Equality of two instances therefore depends both on shared references and on how those classes
 * define equality.
 */
package garravan.ui.reverb;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ReverbRangeTimelineActions {
   public final Function0 durationSeconds;
   public final Function0 lastTarget;
   public final Function1 targetSeconds;
   public final Function1 createGesture;
   public final Function1 selectTarget;
   public final Function1 beginBoundaryScrub;
   public final Function2 updateBoundaryScrub;
   public final Function0 endBoundaryScrub;
   public final Function1 beginBoundaryEdit;

   /**
    * Arguments are stored without null checks, but hashCode calls hashCode on all nine fields. A
    * null argument is accepted here and fails only there, or in equals for any of the six fields
    * compared through equals, with a NullPointerException.
    */
   public ReverbRangeTimelineActions(Function0 durationSeconds, Function0 lastTarget, Function1 targetSeconds, Function1 createGesture, Function1 selectTarget, Function1 beginBoundaryScrub, Function2 updateBoundaryScrub, Function0 endBoundaryScrub, Function1 beginBoundaryEdit) {
      super();
      this.durationSeconds = durationSeconds;
      this.lastTarget = lastTarget;
      this.targetSeconds = targetSeconds;
      this.createGesture = createGesture;
      this.selectTarget = selectTarget;
      this.beginBoundaryScrub = beginBoundaryScrub;
      this.updateBoundaryScrub = updateBoundaryScrub;
      this.endBoundaryScrub = endBoundaryScrub;
      this.beginBoundaryEdit = beginBoundaryEdit;
   }

   @Override
   public final boolean equals(Object o) {
      if (this != o) {
         if (o instanceof ReverbRangeTimelineActions) {
            ReverbRangeTimelineActions actions = (ReverbRangeTimelineActions)o;
            // durationSeconds and lastTarget share one type, and each must be the very same object
            // in both instances, not merely an equal one.
            if (this.durationSeconds != actions.durationSeconds) {
               return false;
            }

            if (this.lastTarget != actions.lastTarget) {
               return false;
            }

            // From here on, apart from createGesture, each field's own equals decides. The first
            // mismatch returns false without checking the fields after it.
            if (!this.targetSeconds.equals(actions.targetSeconds)) {
               return false;
            }

            // createGesture is matched by identity as well.
            if (this.createGesture != actions.createGesture) {
               return false;
            }

            if (!this.selectTarget.equals(actions.selectTarget)) {
               return false;
            }

            if (!this.beginBoundaryScrub.equals(actions.beginBoundaryScrub)) {
               return false;
            }

            if (!this.updateBoundaryScrub.equals(actions.updateBoundaryScrub)) {
               return false;
            }

            if (!this.endBoundaryScrub.equals(actions.endBoundaryScrub)) {
               return false;
            }

            if (!this.beginBoundaryEdit.equals(actions.beginBoundaryEdit)) {
               return false;
            }
         } else {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // This is a nine-term 31-multiplier fold in wrapping int arithmetic, so position matters. If
      // only beginBoundaryEdit hashes to 5 and the rest to 0, the result is 5. If only
      // endBoundaryScrub hashes to 5, it becomes 155.
      return (((((((this.durationSeconds.hashCode() * 31 + this.lastTarget.hashCode()) * 31 + this.targetSeconds.hashCode()) * 31 + this.createGesture.hashCode()) * 31 + this.selectTarget.hashCode()) * 31 + this.beginBoundaryScrub.hashCode()) * 31 + this.updateBoundaryScrub.hashCode()) * 31 + this.endBoundaryScrub.hashCode()) * 31 + this.beginBoundaryEdit.hashCode();
   }

   @Override
   public final String toString() {
      // The text lists the nine fields in declaration order, each through its own toString.
      StringBuilder builder = new StringBuilder("ReverbRangeTimelineActions(durationSeconds=");
      builder.append(this.durationSeconds);
      builder.append(", lastTarget=");
      builder.append(this.lastTarget);
      builder.append(", targetSeconds=");
      builder.append(this.targetSeconds);
      builder.append(", createGesture=");
      builder.append(this.createGesture);
      builder.append(", selectTarget=");
      builder.append(this.selectTarget);
      builder.append(", beginBoundaryScrub=");
      builder.append(this.beginBoundaryScrub);
      builder.append(", updateBoundaryScrub=");
      builder.append(this.updateBoundaryScrub);
      builder.append(", endBoundaryScrub=");
      builder.append(this.endBoundaryScrub);
      builder.append(", beginBoundaryEdit=");
      builder.append(this.beginBoundaryEdit);
      builder.append(')');
      return builder.toString();
   }
}
