/*
 * Handles values pushed to the sheet: new window insets, scrim animation frames, or any other
 * value, which only triggers applyMotion. The insets branch stores the insets first, then updates
 * the root and requests layout.
 */
package garravan.ui.components

import androidx.core.view.WindowInsetsCompat
import garravan.ui.animation.core.Animatable

internal class NativeActionSheetLambda6(private val sheet: NativeActionSheet, private val classId: Byte) : Function1<Any?, Unit> {
  override fun invoke(p1: Any?): Unit {
    when (classId) {
      0.toByte() -> {
        val insets = p1 as WindowInsetsCompat
        // The insets are kept on the sheet so later code can read the latest ones.
        sheet.latestInsets = insets
        sheet.statusBarProtection?.updateInsets(insets)
        sheet.root.let { view ->
          view.imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
          // system bar, display cutout and IME insets
          view.safe = insets.getInsets(655)
          // Content insets are updated before requestLayout, so the next layout pass sees the new
          // values.
          view.updateContentInsets()
          view.requestLayout()
        }
      }
      // Overshooting values are clamped; for example, 1.2 becomes opacity 1 and -0.1 becomes 0.
      1.toByte() -> sheet.scrim.setOpacity(
          ((p1 as Animatable<*, *>).value as Number).toFloat().coerceIn(0f, 1f),
      )
      else -> sheet.applyMotion()
    }
  }
}
