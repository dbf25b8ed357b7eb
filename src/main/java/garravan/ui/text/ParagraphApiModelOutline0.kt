/*
 * Turns off force dark on the given view through one static call.
 */
package garravan.ui.text

import app.garravan.reverb.nativeui.ReverbMaterialSwitchView

internal object ParagraphApiModelOutline0 {
  @JvmStatic
  fun disableForceDark(view: ReverbMaterialSwitchView) {
    view.setForceDarkAllowed(false)
  }
}
