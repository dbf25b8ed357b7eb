/*
 * Tracks one pointer gesture on a spring seek puck and turns it into fine-adjust callbacks.
 * pointerEvent starts a PointerRun and its FineSeekInputSession only on an event where every
 * pointer just went down, then sends later passes to the tap check, the move handler or finishRun.
 * startDrag and stopDrag bracket a fine adjust: startDrag maps x into horizontalPull and reports a
 * shuttle rate, and stopDrag records the displaced pull so frames can spring it back. finishRun,
 * cancel and release clear ownership fields, keep the first failure and rethrow it with later ones
 * suppressed.
 */
package garravan.ui.common;


import app.garravan.reverb.ReverbServiceLambda6;
import java.util.ArrayList;

import kotlin.ExceptionsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import garravan.ui.common.MergedLambda0;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import garravan.ui.components.NativeActionSheetLambda4;
import garravan.ui.components.NativeSpringFineSeekGeometry;
import garravan.ui.components.NativeSpringFineSeekInput;
import garravan.ui.components.NativeSpringFineSeekStyle;
import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;
import app.garravan.reverb.NativePointerPass;

public final class NativeSpringFineSeekState implements NativeSpringFineSeekInput {
   public final Function0 invalidate;
   public final Function0 requestFrames;
   /**
    * Current binding; pointerEvent ignores all input while it is null or disabled, and a non-null
    * createInputGesture on it puts the next run into range-tap-owner mode.
    */
   public SpringFineSeekBinding binding;
   /**
    * Set to binding when a drag starts and cleared by stopDrag, so it is non-null only during an
    * active fine adjust.
    */
   public SpringFineSeekBinding frameBinding;
   /**
    * Captured from binding by the first run and reused by every later PointerRun until release
    * clears it.
    */
   public SpringFineSeekBinding handlerBinding;
   public PointerRun run;
   /**
    * Session of the most recent run; cancelled when a newer run starts and cleared only by the
    * code that sees it still points at its own session.
    */
   public FineSeekInputSession pointerOwner;
   /**
    * Non-null only between startDrag and stopDrag; compared by identity to decide whether
    * finishing or cancelling a session must also stop the drag.
    */
   public FineSeekInputSession dragSession;
   /**
    * When true, no new run may start until a MAIN pass arrives with no pointer pressed.
    */
   public boolean waitingForAllUp;
   /**
    * Chooses the pass that may start a run: INITIAL when true, so this handler claims the down
    * before others, MAIN otherwise.
    */
   public boolean awaitingRangeTapOwner;
   public NativeSpringFineSeekStyle visualStyle;
   public long lastDragFrame;
   /**
    * Always clamped to [-1, 1] where it is written, as a fraction of the horizontal input travel.
    */
   public float horizontalPull;
   /**
    * Not clamped; readers pass it through rangeFineTuneConstrainedY together with horizontalPull
    * before using it as an offset.
    */
   public float rawVerticalPull;
   /**
    * True while the puck springs back from returnStartX/returnStartY; startDrag clears it to end
    * the spring-back at once.
    */
   public boolean returning;
   public float returnStartX;
   public float returnStartY;
   public long returnStartFrame;
   public NativeSpringFineSeekStyle returnStyle;
   /**
    * NaN until assigned elsewhere; while NaN, the slop test in FineAdjustPointerMoved never
    * passes, because every comparison with NaN is false.
    */
   public float touchSlop;

   public NativeSpringFineSeekState(Function0 invalidate, Function0 requestFrames) {
      this.invalidate = invalidate;
      this.requestFrames = requestFrames;
      this.visualStyle = NativeSpringFineSeekStyle.Default;
      this.returnStyle = NativeSpringFineSeekStyle.Default;
      this.touchSlop = Float.NaN;
   }

   /**
    * Runs at most once per run, guarded by fineAdjustStarted. The pull is the offset from the
    * widget centre over the travel, which is floored at 1 so it never divides by a tiny value.
    * With width 200 and travel 80, x 160 gives 0.75 and x 20 gives -1.0 after clamping.
    */
   public final void startDrag(PointerRun run, float x, int width) {
      if (run.fineAdjustStarted) {
         return;
      } else {
         SpringFineSeekBinding binding = run.binding;
         binding.getOnInteractionStart().invoke();
         // Later moves add their vertical delta to this value, so a drag that starts while the
         // puck is still displaced continues from there.
         run.dragStartRawVertical = this.rawVerticalPull;
         float travel = run.geometry.inputHorizontalTravel;
         if (travel < 1.0F) {
            travel = 1.0F;
         }

         float pull = RangesKt.coerceIn((x - width * 0.5F) / travel, -1.0F, 1.0F);
         this.horizontalPull = pull;
         this.dragSession = run.session;
         this.frameBinding = this.binding;
         this.returning = false;
         this.lastDragFrame = 0L;
         run.fineAdjustStarted = true;
         float constrainedY = DropdownGroupKt.rangeFineTuneConstrainedY(this.rawVerticalPull, pull);
         // The rate comes from the clamped horizontal pull, the constrained vertical pull and the
         // binding's durationSeconds.
         binding.getOnBeginFineAdjust().invoke(DropdownGroupKt.rangeFineTuneShuttleRate(pull, constrainedY, binding.getDurationSeconds()));
         this.invalidate.invoke();
         this.requestFrames.invoke();
      }
   }

   /**
    * Hands the current pull to the spring-back. returnStartFrame goes to 0 so the first animation
    * frame can set the start time.
    */
   public final void stopDrag() {
      this.dragSession = null;
      NativeSpringFineSeekStyle style = this.visualStyle;
      // The return animation keeps the style that was in effect when the drag ended.
      this.returnStyle = style;
      this.frameBinding = null;
      this.lastDragFrame = 0L;
      this.returnStartX = this.horizontalPull;
      this.returnStartY = this.rawVerticalPull;
      this.returnStartFrame = 0L;
      // Only spring back when the puck is noticeably displaced
      boolean displaced;
      if (Math.abs(this.returnStartX) < 1.0E-4F && Math.abs(this.returnStartY) < 1.0E-4F) {
         displaced = false;
      } else {
         displaced = true;
      }

      this.returning = displaced;
      if (!this.returning) {
         this.horizontalPull = 0.0F;
         this.rawVerticalPull = 0.0F;
      }

      this.invalidate.invoke();
      if (this.returning) {
         this.requestFrames.invoke();
      }

   }

   /** True once no drag is running and the spring-back has ended, so the frame loop can stop. */
   public final boolean headlessSettleFinished() {
      return this.dragSession == null && !this.returning;
   }

   /**
    * One frame at frameNanos. During a drag, the shuttle rate times the time since the last frame
    * goes into the session's commit accumulator (the first frame only records its time). After a
    * drag, the pull springs back to rest over 210 ms along (cosh(3.4 (1 - t)) - 1) / returnDenominator.
    */
   public final void settle(long frameNanos) {
      FineSeekInputSession session = this.dragSession;
      SpringFineSeekBinding drag = this.frameBinding;
      if (session != null && drag != null) {
         long last = this.lastDragFrame;
         this.lastDragFrame = frameNanos;
         if (last == 0L) return;
         float rate = DropdownGroupKt.rangeFineTuneShuttleRate(this.horizontalPull, DropdownGroupKt.rangeFineTuneConstrainedY(this.rawVerticalPull, this.horizontalPull), drag.getDurationSeconds());
         long elapsed = frameNanos - last;
         session.input.perform(new FineSeekInputSession$$ExternalSyntheticLambda0(session, rate * elapsed / 1.0E9F, elapsed, new MergedLambda0(drag, (byte) 8), new FineAdjustShuttleUpdate(drag, rate)));
         return;
      }
      if (!this.returning) return;
      if (this.returnStartFrame == 0L) this.returnStartFrame = frameNanos;
      float t = Math.min(1.0F, (frameNanos - this.returnStartFrame) / 2.1E8F);
      float left = ((float) Math.cosh(3.4F * (1.0F - t)) - 1.0F) / this.returnStyle.returnDenominator;
      this.horizontalPull = this.returnStartX * left;
      this.rawVerticalPull = this.returnStartY * left;
      if (t >= 1.0F) this.returning = false;
      this.invalidate.invoke();
   }

   /**
    * Clears this.run only if it is still this run, so a newer run survives. A completed run
    * finishes its session in one of three ways: end a fine adjust, toggle playback for a tap that
    * began on the puck, or a plain finish. An incomplete run is cancelled. Ownership is cleared
    * and the drag stopped even if finishing threw.
    */
   public final void finishRun(PointerRun run, boolean completed, boolean waitingForAllUp) {
      if (this.run == run) {
         this.run = null;
      }

      this.waitingForAllUp = waitingForAllUp;
      // Leaving waitingForAllUp false recomputes the tap-owner mode now, since no later all-up
      // pass will.
      if (!waitingForAllUp) {
         boolean tapOwner;
         if (this.binding != null && this.binding.getCreateInputGesture() != null) {
            tapOwner = true;
         } else {
            tapOwner = false;
         }

         this.awaitingRangeTapOwner = tapOwner;
      }

      Throwable failure = null;
      try {
         if (completed) {
            FineSeekInputSession session = run.session;
            UiInputGesture input = session.input;
            if (run.fineAdjustStarted) {
               MergedLambda0 finishFineAdjust = new MergedLambda0(run, (byte) 7);
               DropdownGroupLambda0 cancelFineAdjust = new DropdownGroupLambda0(run, this, (byte) 20);
               input.finish(new ReverbServiceLambda6(session, finishFineAdjust, cancelFineAdjust, (byte) 25));
            } else if (run.ownsPointerTap && run.startedOnPuck) {
               Function0 onTogglePlayback = run.binding.getOnTogglePlayback();
               input.finish((Function0) new DropdownGroupLambda0(session, onTogglePlayback, (byte) 19));
            } else {
               input.finish((Function0) new NativeActionSheetLambda4((byte) 12));
            }
         } else {
            run.session.cancel();
         }
      } catch (Throwable e) {
         failure = e;
      }

      // Clears the owner only if it still belongs to this run; a newer run's owner is left alone.
      if (this.pointerOwner == run.session) {
         this.pointerOwner = null;
      }

      if (this.dragSession == run.session) {
         try {
            this.stopDrag();
         } catch (Throwable e) {
            if (failure == null) {
               failure = e;
            } else if (e != failure) {
               // Later failures are attached to the first one, so one exception carries all of
               // them.
               ExceptionsKt.addSuppressed(failure, e);
            }
         }
      }

      if (failure != null) {
         throw sneakyThrow(failure);
      }
   }

   /**
    * With no run, a fresh all-down event may start one. With a run, FINAL and MAIN passes drive
    * the tap check, moves and release. Every path that ends a run goes through finishRun, which
    * receives whether any pointer is still pressed.
    */
   public final void pointerEvent(NativeDragPointerEvent event, NativePointerPass pass, NativeSpringFineSeekGeometry geometry) {
      SpringFineSeekBinding binding = this.binding;
      if (binding == null || !binding.getEnabled()) {
         return;
      }

      if (this.waitingForAllUp) {
         // Stay blocked until every pointer has been lifted
         if (pass == NativePointerPass.MAIN) {
            if (anyPressed(event.changes)) {
               return;
            }

            // Once all pointers are up, unblock and recompute the tap-owner mode from the current
            // binding.
            this.waitingForAllUp = false;
            boolean tapOwner;
            if (this.binding != null && this.binding.getCreateInputGesture() != null) {
               tapOwner = true;
            } else {
               tapOwner = false;
            }

            this.awaitingRangeTapOwner = tapOwner;
         }

         return;
      }

      PointerRun run = this.run;
      if (run != null) {
         boolean ownsPointerTap = run.ownsPointerTap;
         NativeSpringFineSeekGeometry runGeometry = run.geometry;
         FineSeekInputSession session = run.session;
         UiInputGesture input = session.input;
         // Tap-owner runs wait for the FINAL pass of their own down event. A run that did not
         // start on the puck then has an action performed, and if the session refuses it, the run
         // ends incomplete.
         if (run.awaitingDownFinal) {
            if (pass != NativePointerPass.FINAL) {
               return;
            }

            run.awaitingDownFinal = false;
            if (!run.startedOnPuck && !input.perform(new ReverbServiceLambda6(this, run, geometry, (byte) 26))) {
               this.finishRun(run, false, anyPressed(event.changes));
            }

            return;
         }

         if (pass != NativePointerPass.MAIN) {
            return;
         }

         ArrayList changes = event.changes;
         // Only the run's own pointer id is followed; other pointers in the event are ignored, and
         // if the id is absent the run ends as not released.
         NativeDragPointerChange change = null;
         for (Object o : changes) {
            if (((NativeDragPointerChange) o).id == run.id) {
               change = (NativeDragPointerChange) o;
               break;
            }
         }

         if (change != null && ownsPointerTap) {
            // A tap only counts while the pointer stays on the puck
            long position = change.position;
            int fullHitSize = runGeometry.fullHitSize;
            // The hit box is a square with sides of fullHitSize around the puck centre, which
            // moves by the pull times the travel. With width 300, fullHitSize 48 and zero pull,
            // left is 126 and puckX is 150, so x 180 is off the puck.
            float left = MathKt.roundToInt((runGeometry.width - fullHitSize) * 0.5F);
            float halfHit = fullHitSize * 0.5F;
            float centerY = MathKt.roundToInt((runGeometry.height - fullHitSize) * 0.5F) + halfHit;
            // position packs x as float bits in its high 32 bits and y in its low 32 bits.
            float x = Float.intBitsToFloat((int) (position >> 32));
            float y = Float.intBitsToFloat((int) (position & 0xffffffffL));
            float puckX = left + halfHit + MathKt.roundToInt(this.horizontalPull * runGeometry.inputHorizontalTravel);
            float puckY = centerY + MathKt.roundToInt(DropdownGroupKt.rangeFineTuneConstrainedY(this.rawVerticalPull, this.horizontalPull) * runGeometry.inputVerticalTravel);
            boolean onPuck = Math.abs(x - puckX) <= halfHit && Math.abs(y - puckY) <= halfHit;
            // Once cleared, pointerTapAllowed is never set back to true here, so leaving the puck
            // once rules out the tap.
            if (!onPuck || change.consumption.consumed) {
               session.pointerTapAllowed = false;
            }
         }

         if (change != null && change.pressed) {
            // Each pressed MAIN pass hands the move to FineAdjustPointerMoved; if the session
            // refuses it, the run ends incomplete.
            if (!input.perform(new FineAdjustPointerMoved(run, change, this, geometry))) {
               this.finishRun(run, false, anyPressed(changes));
            }

            return;
         }

         boolean released;
         // Counts as a release only if the pointer is present, lifted, and not consumed by another
         // handler.
         if (change != null && !change.pressed && !change.consumption.consumed) {
            released = true;
         } else {
            released = false;
         }

         if (!released) {
            session.cancel();
         }

         // A tap-owning run consumes its up event so other handlers do not also take it as a tap.
         if (ownsPointerTap && change != null) {
            change.consume();
         }

         this.finishRun(run, released, anyPressed(changes));
         return;
      }

      boolean rangeTapOwner = this.awaitingRangeTapOwner;
      NativePointerPass expectedPass = rangeTapOwner ? NativePointerPass.INITIAL : NativePointerPass.MAIN;
      if (pass != expectedPass) {
         return;
      }

      ArrayList changes = event.changes;
      if (changes.isEmpty()) {
         return;
      }

      // A run starts only when every pointer has just gone down
      for (Object o : changes) {
         // Any pointer that did not just go down, such as one held from earlier, blocks the start.
         if (!((NativeDragPointerChange) o).getChangedToDown()) {
            return;
         }
      }

      NativeDragPointerChange change = (NativeDragPointerChange) CollectionsKt.first(changes);
      if (rangeTapOwner) {
         change.consume();
      }

      // Only one session may own the pointer, so any earlier owner is cancelled first.
      FineSeekInputSession previousOwner = this.pointerOwner;
      if (previousOwner != null) {
         previousOwner.cancel();
      }

      SpringFineSeekBinding handlerBinding;
      if (this.handlerBinding != null) {
         handlerBinding = this.handlerBinding;
      } else {
         SpringFineSeekBinding current = this.binding;
         if (current == null) {
            // Thrown only if binding is null when the handler binding is first captured.
            IllegalStateException missing = new IllegalStateException("Required value was null.");
            throw missing;
         }

         this.handlerBinding = current;
         handlerBinding = current;
      }

      FineSeekInputSession session = new FineSeekInputSession(new MergedLambda0(this, (byte) 9), new FineAdjustPointerCancelled(this, rangeTapOwner));
      this.pointerOwner = session;
      UiInputGesture input = session.input;
      // If the session refuses to start, no run is created, and further input is blocked until all
      // pointers are up if any is still pressed.
      if (!input.perform((Function0) new NativeActionSheetLambda4((byte) 14))) {
         this.waitingForAllUp = anyPressed(changes);
         return;
      }

      // Unlike the rounded tap hit box, the start test uses the unrounded puck centre. With width
      // 300, travel 80 and pull 0.5, centerX is 190.
      float centerX = this.horizontalPull * geometry.inputHorizontalTravel + geometry.width * 0.5F;
      float centerY = DropdownGroupKt.rangeFineTuneConstrainedY(this.rawVerticalPull, this.horizontalPull) * geometry.inputVerticalTravel + geometry.height * 0.5F;
      long id = change.id;
      long position = change.position;
      float x = Float.intBitsToFloat((int) (position >> 32));
      float y = Float.intBitsToFloat((int) (position & 0xffffffffL));
      float dx = x - centerX;
      float dy = y - centerY;
      float radius = geometry.inputCircleRadius;
      if (radius < 0.0F) {
         radius = 0.0F;
      }

      // Circle test: with radius 24, dx 10 and dy 20 give 500 <= 576, so the press starts on the
      // puck.
      boolean startedOnPuck = dy * dy + dx * dx <= radius * radius;
      PointerRun newRun = new PointerRun(session, handlerBinding, id, position, geometry, startedOnPuck, rangeTapOwner, this.rawVerticalPull);
      this.run = newRun;
      // An off-puck press without tap ownership starts the drag at once through
      // FineAdjustPointerPressed. An on-puck press waits for the pointer to leave the touch slop,
      // and a tap owner waits for the FINAL pass.
      if (!startedOnPuck && !rangeTapOwner) {
         if (!input.perform(new FineAdjustPointerPressed(this, newRun, change, geometry))) {
            this.finishRun(newRun, false, anyPressed(changes));
         }
      }
   }

   /**
    * Ends any run as incomplete without waiting for all pointers up; with no run, cancels only a
    * remaining owner session.
    */
   public final void cancel() {
      if (this.run != null) {
         this.finishRun(this.run, false, false);
      } else if (this.pointerOwner != null) {
         this.pointerOwner.cancel();
      }

      this.waitingForAllUp = false;
      boolean tapOwner;
      if (this.binding != null && this.binding.getCreateInputGesture() != null) {
         tapOwner = true;
      } else {
         tapOwner = false;
      }

      this.awaitingRangeTapOwner = tapOwner;
   }

   /**
    * Cancels first, then clears every reference and pull so the puck redraws centred. invalidate
    * still runs if cancel threw, and the first failure is rethrown.
    */
   public final void release() {
      Throwable failure = null;
      try {
         this.cancel();
      } catch (Throwable e) {
         failure = e;
      }

      this.handlerBinding = null;
      this.binding = null;
      this.frameBinding = null;
      this.run = null;
      this.pointerOwner = null;
      this.dragSession = null;
      this.waitingForAllUp = false;
      this.awaitingRangeTapOwner = false;
      this.returning = false;
      this.horizontalPull = 0.0F;
      this.rawVerticalPull = 0.0F;
      try {
         this.invalidate.invoke();
      } catch (Throwable e) {
         if (failure == null) {
            failure = e;
         } else if (e != failure) {
            ExceptionsKt.addSuppressed(failure, e);
         }
      }

      if (failure != null) {
         throw sneakyThrow(failure);
      }
   }

   /**
    * True if any pointer in the event is still down; callers use it to decide whether to block new
    * runs.
    */
   private static boolean anyPressed(ArrayList changes) {
      for (Object o : changes) {
         if (((NativeDragPointerChange) o).pressed) {
            return true;
         }
      }

      return false;
   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * State of one pointer from its down event to its release or cancel; the final fields fix the
    * pointer id, down position, geometry and binding used for the whole run.
    */
   public static final class PointerRun {
      /**
       * Packed down position; the origin for the slop test and the vertical delta in
       * FineAdjustPointerMoved.
       */
      public final long down;
      public final NativeSpringFineSeekGeometry geometry;
      public final boolean startedOnPuck;
      public final FineSeekInputSession session;
      public final boolean ownsPointerTap;
      public final SpringFineSeekBinding binding;
      public boolean fineAdjustStarted;
      /**
       * Starts equal to ownsPointerTap, so only tap-owning runs wait for the FINAL pass of the
       * down event.
       */
      public boolean awaitingDownFinal;
      public float dragStartRawVertical;
      public final long id;

      public PointerRun(FineSeekInputSession session, SpringFineSeekBinding binding, long id, long down, NativeSpringFineSeekGeometry geometry, boolean startedOnPuck, boolean ownsPointerTap, float dragStartRawVertical) {
         this.session = session;
         this.binding = binding;
         this.id = id;
         this.down = down;
         this.geometry = geometry;
         this.startedOnPuck = startedOnPuck;
         this.ownsPointerTap = ownsPointerTap;
         this.dragStartRawVertical = dragStartRawVertical;
         this.fineAdjustStarted = false;
         this.awaitingDownFinal = ownsPointerTap;
      }
   }
}
