/*
 * Cancel callback for a FineSeekInputSession. It receives the session and a cancelled flag,
 * releases pointer ownership, stops any drag, and may report onCancelFineAdjust. Failures from
 * stopDrag and the report are gathered, and the first is rethrown.
 */
package garravan.ui.common;

import kotlin.ExceptionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FineAdjustPointerCancelled implements Function2 {
   public final NativeSpringFineSeekState state;
   public final boolean ownsPointerTap;

   public FineAdjustPointerCancelled(NativeSpringFineSeekState state, boolean ownsPointerTap) {
      this.state = state;
      this.ownsPointerTap = ownsPointerTap;
   }

   @Override
   public final Object invoke(Object sessionValue, Object cancelledValue) {
      FineSeekInputSession session = (FineSeekInputSession) sessionValue;
      boolean cancelled = (Boolean) cancelledValue;
      // Both identities are read before stopDrag runs, because stopDrag clears dragSession.
      boolean owner = state.pointerOwner == session;
      boolean dragging = state.dragSession == session;
      Throwable failure = null;
      if (owner) {
         state.pointerOwner = null;
      }

      // stopDrag runs only for the session that was dragging; a failure is kept so the cancel
      // report is still tried.
      if (dragging) {
         try {
            state.stopDrag();
         } catch (Throwable e) {
            failure = e;
         }
      }

      // Report the cancel only for a session that owned the tap or was dragging
      if (cancelled && (ownsPointerTap && owner || dragging)) {
         try {
            // binding is read now, not captured, so after release it is null and no report is
            // made.
            SpringFineSeekBinding binding = state.binding;
            if (binding != null) {
               binding.getOnCancelFineAdjust().invoke();
            }
         } catch (Throwable e) {
            if (failure == null) {
               failure = e;
            } else if (e != failure) {
               ExceptionsKt.addSuppressed(failure, e);
            }
         }
      }

      if (failure != null) {
         throw sneakyThrow(failure);
      }

      return Unit.INSTANCE;
   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
