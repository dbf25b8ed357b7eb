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
import garravan.ui.components.input.StringsKtExternalSyntheticLambda0;

public final class ReverbSettingsActionView extends NativeProgressActionView {
   // Each set bit of defaults replaces the matching argument by its default value.
   public ReverbSettingsActionView(
      Context context, ReverbEnvironment environment, Function0 onAction, ReverbIcon icon, List actions, Function0 busy, Function0 onBusyAction, int defaults
   ) {
      // Bits 8 and 16 drop the icon and replace actions with an empty list; the default busy
      // callback (bit 64) always reports false. Bit 32 passes false as the sixth argument and true
      // otherwise; a non-null icon is painted by the icon-glyph callback, and a null one stays null.
      super(
         context,
         environment,
         onAction,
         (defaults & 8) == 0 && icon != null ? new StringsKtExternalSyntheticLambda0(icon, (byte) 18) : null,
         (defaults & 16) != 0 ? EmptyList.INSTANCE : actions,
         (defaults & 32) == 0,
         (defaults & 64) != 0 ? (Function0) () -> Boolean.FALSE : busy,
         onBusyAction
      );
   }
}
