/*
 * Deferred action that starts a fine adjust for an off-puck press once the session performs it,
 * using the pointer's x and the current width. It then consumes the change. startDrag returns
 * early for a run already started, so a repeat run does not report a second begin.
 */
package garravan.ui.common;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import garravan.ui.components.NativeSpringFineSeekGeometry;
import app.garravan.reverb.NativeDragPointerChange;

public final class FineAdjustPointerPressed implements Function0 {
   public final NativeSpringFineSeekState state;
   public final NativeSpringFineSeekState.PointerRun run;
   public final NativeDragPointerChange change;
   public final NativeSpringFineSeekGeometry geometry;

   public FineAdjustPointerPressed(NativeSpringFineSeekState state, NativeSpringFineSeekState.PointerRun run, NativeDragPointerChange change, NativeSpringFineSeekGeometry geometry) {
      this.state = state;
      this.run = run;
      this.change = change;
      this.geometry = geometry;
   }

   @Override
   public final Object invoke() {
      state.startDrag(run, Float.intBitsToFloat((int) (change.position >> 32)), geometry.width);
      change.consume();
      return Unit.INSTANCE;
   }
}
