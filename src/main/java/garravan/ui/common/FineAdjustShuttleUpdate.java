/*
 * Forwards each Float rate it receives, with the base fixed at construction, to the binding's
 * onUpdateFineAdjustShuttle and returns Unit.
 */
package garravan.ui.common;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FineAdjustShuttleUpdate implements Function1 {
   public final SpringFineSeekBinding binding;
   public final float base;

   public FineAdjustShuttleUpdate(SpringFineSeekBinding binding, float base) {
      this.binding = binding;
      this.base = base;
   }

   @Override
   public final Object invoke(Object value) {
      Float rate = (Float) value;
      binding.getOnUpdateFineAdjustShuttle().invoke(base, rate);
      return Unit.INSTANCE;
   }
}
