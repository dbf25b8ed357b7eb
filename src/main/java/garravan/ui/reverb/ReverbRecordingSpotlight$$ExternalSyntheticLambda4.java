/*
 * A single click listener class serves two actions, chosen by $r8$classId at construction, with
 * f$0 and f$1 holding that action's values.
 */
package garravan.ui.reverb;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.components.NativeDropdownOverflowCue;

public final class ReverbRecordingSpotlight$$ExternalSyntheticLambda4 implements View.OnClickListener {
   public final byte $r8$classId;
   public final Object f$0;
   public final Object f$1;

   public ReverbRecordingSpotlight$$ExternalSyntheticLambda4(Object target, Object argument, byte classId) {
      this.$r8$classId = classId;
      this.f$0 = target;
      this.f$1 = argument;
   }

   @Override
   public final void onClick(View view) {
      switch(this.$r8$classId) {
      case 0:
         // Spotlight tap: only forwarded while the spotlight is visible and open.
         ReverbRecordingSpotlight spotlight = (ReverbRecordingSpotlight)this.f$0;
         Function0<?> action = (Function0<?>)this.f$1;
         if (spotlight.shown && !spotlight.closed) {
            action.invoke();
         }
         break;
      default:
         ((Function1)this.f$0).invoke(((NativeDropdownOverflowCue)this.f$1).direction);
      }

   }
}
