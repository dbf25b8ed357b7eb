/*
 * Detaches a footer view from one set of actions when closed. It clears the view's actions field
 * and cancels pending input on both buttons, so later clicks reach no handler.
 */
package app.garravan.reverb.nativeui;

import java.io.Closeable;

public final class FooterActionsCloser implements Closeable {
   public final OnboardingFooterView view;
   public final FooterActions actions;

   public FooterActionsCloser(OnboardingFooterView view, FooterActions actions) {
      this.view = view;
      this.actions = actions;
   }

   @Override
   public final void close() {
      // Only unbind if the footer is still bound to these actions.
      if (this.view.actions == this.actions) {
         this.view.actions = null;
         this.view.back.cancelPendingInputEvents();
         this.view.next.cancelPendingInputEvents();
      }

   }
}
