/*
 * Makes a StaticLayout builder measure width by advances, not glyph bounds.
 */
package garravan.ui.text

import android.text.StaticLayout

internal object ParagraphApiModelOutline1 {
  @JvmStatic
  fun disableBoundsForWidth(builder: StaticLayout.Builder) {
    builder.setUseBoundsForWidth(false)
  }
}
