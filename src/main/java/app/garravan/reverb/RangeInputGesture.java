/*
 * Guards a range input gesture so that it acts only while interaction is allowed and no duration
 * wheel interaction has taken over. The constructor snapshots the wheel interaction's generation.
 * perform and finish run their action only after admit checks the live interaction against that
 * snapshot, and finish also ends the gesture. Once terminal is set, every later call does nothing,
 * so onCancel fires at most once. Its flag says whether the wheel state still matched the
 * snapshot.
 */
package app.garravan.reverb;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.common.UiInputGesture;

public final class RangeInputGesture implements UiInputGesture {
   /**
    * Set by finish and cancel and never cleared.
    */
   public boolean terminal;
   public final kotlin.jvm.functions.Function0<Boolean> interactionAllowed;
   public final Function0<RangeDurationWheelInteraction> durationInteraction;
   public final Function1 onCancel;
   public final long durationGeneration;

   public RangeInputGesture(kotlin.jvm.functions.Function0<Boolean> interactionAllowed,
         Function0<RangeDurationWheelInteraction> durationInteraction, Function1 onCancel) {
      this.interactionAllowed = interactionAllowed;
      this.durationInteraction = durationInteraction;
      this.onCancel = onCancel;
      // Taken once here; any later target, or a generation different from this one, makes admit
      // fail.
      this.durationGeneration = durationInteraction.invoke().generation;
   }

   // Cancels the gesture once interaction is disallowed or a duration wheel interaction has started since it began.
   public final boolean admit() {
      if (this.terminal) {
         return false;
      }
      RangeDurationWheelInteraction interaction = this.durationInteraction.invoke();
      // Example: with a snapshot generation of 3, the action may run if interaction is allowed and
      // the live interaction has no target and generation 3. If the generation has moved to 4 or a
      // target has appeared, cancel runs and false is returned. A failed admit always leaves the
      // gesture terminal.
      if ((Boolean) this.interactionAllowed.invoke() && interaction.target == null
            && interaction.generation == this.durationGeneration) {
         return true;
      }
      cancel();
      return false;
   }

   @Override
   public final void cancel() {
      if (this.terminal) {
         return;
      }
      this.terminal = true;
      RangeDurationWheelInteraction interaction = this.durationInteraction.invoke();
      // True when the wheel state still matches the snapshot, for example when admit failed only
      // because interaction was disallowed, or when cancel was called from outside. False when a
      // wheel interaction replaced the gesture.
      Boolean unchanged = interaction.target == null && interaction.generation == this.durationGeneration;
      this.onCancel.invoke(unchanged);
   }

   @Override
   public final boolean finish(Function0 action) {
      if (!admit()) {
         return false;
      }
      // terminal is set before the action runs, so any cancel during or after the action returns
      // early without invoking onCancel.
      this.terminal = true;
      action.invoke();
      return true;
   }

   @Override
   public final boolean perform(Function0 action) {
      if (!admit()) {
         return false;
      }
      action.invoke();
      return true;
   }
}
