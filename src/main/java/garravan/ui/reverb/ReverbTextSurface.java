/*
 * Holds one shared instance and carries no state. Its two callbacks treat a Reverb view tree like
 * a modal one: invalidate redraws the text that samples a painted surface, and sample reads the
 * painted surface behind a view, as an opaque sample.
 */
package garravan.ui.reverb;

import android.view.View;

import garravan.ui.components.NativeModalTextSurface;

public final class ReverbTextSurface {
   public static final ReverbTextSurface INSTANCE = new ReverbTextSurface();

   public static void invalidate(View view) {
      NativeModalTextSurface.INSTANCE.invalidate(view);
   }

   public static long sample(View view) {
      return NativeModalTextSurface.INSTANCE.sample(view, true);
   }
}
