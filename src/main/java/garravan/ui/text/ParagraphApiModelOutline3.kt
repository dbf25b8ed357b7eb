/*
 * Builds a left-aligned BoringLayout with no spacing changes and no font padding, using the
 * BoringLayout constructor available from API 33.
 */
package garravan.ui.text

import android.text.BoringLayout
import android.text.Layout
import android.text.TextPaint
import android.text.TextUtils

internal object ParagraphApiModelOutline3 {
  @JvmStatic
  fun boringLayout(
    text: CharSequence,
    paint: TextPaint,
    width: Int,
    metrics: BoringLayout.Metrics,
    ellipsize: TextUtils.TruncateAt?,
    ellipsizedWidth: Int,
  ): BoringLayout {
    val alignment = Layout.Alignment.ALIGN_NORMAL
    // The final true turns on fallback line spacing, matching the StaticLayout builder setting.
    return BoringLayout(
      text,
      paint,
      width,
      alignment,
      /* spacingMult = */
      1f,
      /* spacingExtra = */
      0f,
      metrics,
      false,
      ellipsize,
      ellipsizedWidth,
      true,
    )
  }
}
