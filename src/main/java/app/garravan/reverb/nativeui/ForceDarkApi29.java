package app.garravan.reverb.nativeui;

// Holds the API 29 call so it is only reached on devices that have it.
public abstract class ForceDarkApi29 {
   /**
    * Keeps force dark from recoloring the footer, which draws from its own palette.
    */
   public static void disallowForceDark(OnboardingFooterView view) {
      view.setForceDarkAllowed(false);
   }
}
