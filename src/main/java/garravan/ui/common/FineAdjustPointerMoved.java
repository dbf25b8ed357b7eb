/*
 * Handles each MAIN pass while the run's pointer is pressed. Until fine adjust starts, it compares
 * the distance from the down position with the touch slop and calls startDrag once the slop is
 * exceeded. After that, every move rewrites horizontalPull and rawVerticalPull, consumes the
 * change and redraws. The start test and the update both run in the same call, so the move that
 * crosses the slop also updates the pull.
 */
package garravan.ui.common;

import kotlin.ranges.RangesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import garravan.ui.components.NativeSpringFineSeekGeometry;
import app.garravan.reverb.NativeDragPointerChange;

public final class FineAdjustPointerMoved implements Function0 {
   public final NativeSpringFineSeekState.PointerRun run;
   public final NativeDragPointerChange change;
   public final NativeSpringFineSeekState state;
   public final NativeSpringFineSeekGeometry geometry;

   public FineAdjustPointerMoved(NativeSpringFineSeekState.PointerRun run, NativeDragPointerChange change, NativeSpringFineSeekState state, NativeSpringFineSeekGeometry geometry) {
      this.run = run;
      this.change = change;
      this.state = state;
      this.geometry = geometry;
   }

   @Override
   public final Object invoke() {
      long position = change.position;
      NativeSpringFineSeekGeometry runGeometry = run.geometry;
      long down = run.down;
      if (!run.fineAdjustStarted) {
         float x = Float.intBitsToFloat((int) (position >> 32));
         float dx = x - Float.intBitsToFloat((int) (down >> 32));
         float dy = Float.intBitsToFloat((int) (position & 0xffffffffL)) - Float.intBitsToFloat((int) (down & 0xffffffffL));
         float touchSlop = state.touchSlop;
         // A negative slop is treated as zero, so any movement at all starts the fine adjust.
         if (touchSlop < 0.0F) {
            touchSlop = 0.0F;
         }

         // Fine adjust begins once the pointer leaves the touch slop
         if (dy * dy + dx * dx > touchSlop * touchSlop) {
            state.startDrag(run, x, geometry.width);
         }
      }

      if (run.fineAdjustStarted) {
         float x = Float.intBitsToFloat((int) (position >> 32));
         float horizontalTravel = runGeometry.inputHorizontalTravel;
         // Horizontal pull uses the run's travel but the width from the current event's geometry,
         // centred and clamped to [-1, 1].
         state.horizontalPull = RangesKt.coerceIn((x - geometry.width * 0.5F) / (horizontalTravel < 1.0F ? 1.0F : horizontalTravel), -1.0F, 1.0F);
         float dy = Float.intBitsToFloat((int) (position & 0xffffffffL)) - Float.intBitsToFloat((int) (down & 0xffffffffL));
         // Vertical travel is scaled by 2.35, so with verticalGestureTravel 40 a drop of 47 adds
         // 0.5 to dragStartRawVertical; the result is not clamped.
         float verticalTravel = runGeometry.verticalGestureTravel * 2.35F;
         state.rawVerticalPull = dy / (!(verticalTravel < 1.0F) ? verticalTravel : 1.0F) + run.dragStartRawVertical;
         change.consume();
         state.invalidate.invoke();
      }

      return Unit.INSTANCE;
   }
}
