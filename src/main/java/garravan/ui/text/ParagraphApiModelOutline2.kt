/*
 * Stops a StaticLayout builder shifting drawing for glyphs overhanging the start.
 */
package garravan.ui.text

import android.text.StaticLayout

internal object ParagraphApiModelOutline2 {
  @JvmStatic
  fun disableStartOverhangShift(builder: StaticLayout.Builder) {
    builder.setShiftDrawingOffsetForStartOverhang(false)
  }
}
