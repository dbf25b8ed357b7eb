/*
 * Holds eight handler objects for the range export UI and gives them value semantics: the
 * constructor stores them unchanged, and equals, hashCode and toString cover all eight fields in
 * declaration order. Nothing here invokes a handler. The class only carries them together, with
 * duration nested as its own ReverbRangeDurationActions value. Two instances built from the same
 * handler objects compare equal, so code holding an old and a new instance can tell whether any
 * handler changed.
 */
package garravan.ui.reverb;

import garravan.ui.components.NativePopupMenu$1;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ReverbRangeExportActions {
   public final Function0<Unit> togglePreview;
   public final NativePopupMenu$1 beginFineAdjust;
   public final NativePopupMenu$1 fineAdjust;
   public final Function2<Float, Float, Unit> updateFineAdjustShuttle;
   public final Function0<Unit> endFineAdjust;
   public final Function0<Unit> cancelFineAdjust;
   public final Function1<Function1<Float, Unit>, AutoCloseable> createFineGesture;
   public final ReverbRangeDurationActions duration;

   /**
    * Arguments are stored without null checks, but hashCode calls a method on every field. A null
    * argument is accepted here and only fails later there, with a NullPointerException.
    */
   public ReverbRangeExportActions(Function0<Unit> togglePreview, NativePopupMenu$1 beginFineAdjust, NativePopupMenu$1 fineAdjust, Function2<Float, Float, Unit> updateFineAdjustShuttle, Function0<Unit> endFineAdjust, Function0<Unit> cancelFineAdjust, Function1<Function1<Float, Unit>, AutoCloseable> createFineGesture, ReverbRangeDurationActions duration) {
      super();
      this.togglePreview = togglePreview;
      this.beginFineAdjust = beginFineAdjust;
      this.fineAdjust = fineAdjust;
      this.updateFineAdjustShuttle = updateFineAdjustShuttle;
      this.endFineAdjust = endFineAdjust;
      this.cancelFineAdjust = cancelFineAdjust;
      this.createFineGesture = createFineGesture;
      this.duration = duration;
   }

   @Override
   public final boolean equals(Object o) {
      if (this != o) {
         if (o instanceof ReverbRangeExportActions) {
            ReverbRangeExportActions actions = (ReverbRangeExportActions)o;
            // togglePreview is matched by identity, not equals, so two distinct handler objects
            // never count as equal here even if their own equals would say so.
            if (this.togglePreview != actions.togglePreview) {
               return false;
            }

            // beginFineAdjust and the four handlers after it defer to their own equals, so whether
            // two instances match depends on how those classes define equality.
            if (!this.beginFineAdjust.equals(actions.beginFineAdjust)) {
               return false;
            }

            if (!this.fineAdjust.equals(actions.fineAdjust)) {
               return false;
            }

            if (!this.updateFineAdjustShuttle.equals(actions.updateFineAdjustShuttle)) {
               return false;
            }

            if (!this.endFineAdjust.equals(actions.endFineAdjust)) {
               return false;
            }

            if (!this.cancelFineAdjust.equals(actions.cancelFineAdjust)) {
               return false;
            }

            // createFineGesture is matched by identity, like togglePreview.
            if (this.createFineGesture != actions.createFineGesture) {
               return false;
            }

            if (!this.duration.equals(actions.duration)) {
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
      // This is a 31-multiplier fold over the eight field hashes in declaration order, in int
      // arithmetic that wraps. If every field hashed to 1, the exact sum of 31^k for k = 0..7 is
      // 28429701248, which wraps to -1635069824.
      return ((((((this.togglePreview.hashCode() * 31 + this.beginFineAdjust.hashCode()) * 31 + this.fineAdjust.hashCode()) * 31 + this.updateFineAdjustShuttle.hashCode()) * 31 + this.endFineAdjust.hashCode()) * 31 + this.cancelFineAdjust.hashCode()) * 31 + this.createFineGesture.hashCode()) * 31 + this.duration.hashCode();
   }

   @Override
   public final String toString() {
      // The text lists the fields in declaration order, each through its own toString.
      StringBuilder builder = new StringBuilder("ReverbRangeExportActions(togglePreview=");
      builder.append(this.togglePreview);
      builder.append(", beginFineAdjust=");
      builder.append(this.beginFineAdjust);
      builder.append(", fineAdjust=");
      builder.append(this.fineAdjust);
      builder.append(", updateFineAdjustShuttle=");
      builder.append(this.updateFineAdjustShuttle);
      builder.append(", endFineAdjust=");
      builder.append(this.endFineAdjust);
      builder.append(", cancelFineAdjust=");
      builder.append(this.cancelFineAdjust);
      builder.append(", createFineGesture=");
      builder.append(this.createFineGesture);
      builder.append(", duration=");
      builder.append(this.duration);
      builder.append(')');
      return builder.toString();
   }
}
