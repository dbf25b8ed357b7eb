/*
 * Builds a progress action view for settings, filling in defaults for the arguments flagged in a
 * bit mask and then delegating to NativeProgressActionView.
 */
package garravan.ui.reverb.settings;

import android.content.Context;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;

import garravan.ui.components.NativeProgressActionView;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbIcon;
import garravan.ui.reverb.home.HomeClickableKt;

public final class ReverbSettingsActionView extends NativeProgressActionView {
   // Each set bit of defaults replaces the matching argument by its default value.
   public ReverbSettingsActionView(
      Context context, ReverbEnvironment environment, Function0 onAction, ReverbIcon icon, List actions, Function0 busy, Function0 onBusyAction, int defaults
   ) {
      // Bits 8 and 16 drop the icon and replace actions with an empty list.
      if ((defaults & 8) != 0) {
         icon = null;
      }

      if ((defaults & 16) != 0) {
         actions = EmptyList.INSTANCE;
      }

      // The default busy callback always reports false.
      if ((defaults & 64) != 0) {
         busy = new Function0() {
            public final Boolean invoke() {
               return Boolean.FALSE;
            }
         };
      }

      // Bit 32 passes false as the sixth argument and true otherwise; a non-null icon is wrapped
      // by HomeClickableKt.glyph$default, and a null one stays null.
      super(
         context,
         environment,
         onAction,
         icon != null ? HomeClickableKt.glyph$default(icon, null, 2, null) : null,
         actions,
         (defaults & 32) == 0,
         busy,
         onBusyAction
      );
   }
}
