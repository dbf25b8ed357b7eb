/*
 * Runs the small actions an action sheet needs, chosen by classId. Branch 0 hides the soft
 * keyboard, and the other branches report focus, slop, fling, density and dismissal state, or
 * invalidate the sheet's root. Nothing is cached here: each call reads the sheet's current state
 * again.
 */
package garravan.ui.components

import android.content.Context
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

class NativeActionSheetLambda1(private val sheet: NativeActionSheet, private val classId: Byte) : Function0<Any?> {
  override fun invoke(): Any? {
    return when (classId) {
      // The keyboard is hidden only when the sheet's window is attached, has focus and can take
      // input focus; if the window attributes are null, the flags count as 0 and the window is
      // treated as focusable.
      0.toByte() -> Unit.also {
        sheet.window?.let { window ->
          val root = window.decorView ?: return@let
          val layoutParams = sheet.window?.attributes
          val flags = layoutParams?.flags ?: 0
          val inactive =
              !root.isAttachedToWindow ||
                  !root.hasWindowFocus() ||
                  flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0 ||
                  flags and WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM != 0
          if (inactive) return@let
          root.windowToken?.let { token ->
            (sheet.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(token, 0)
          }
        }
      }
      // True only while the root is attached and its window holds focus.
      1.toByte() -> sheet.root.run { isAttachedToWindow && hasWindowFocus() }
      2.toByte() -> sheet.pointer.root
      3.toByte() -> sheet.pointer.root
      4.toByte() -> Unit.also {
        // A scrim tap does nothing unless dismissOnScrimTap is set.
        if (sheet.dismissOnScrimTap) sheet.requestAnimatedDismiss()
      }
      5.toByte() -> sheet.acceptsContentActions
      // Dismissal counts only when the sheet is not already HIDDEN and dismissalAllowed also
      // agrees.
      6.toByte() -> sheet.state.currentValue != NativeSheetValue.HIDDEN &&
                sheet.dismissalAllowed()
      7.toByte() -> sheet.state.dragTarget != null
      8.toByte() -> Unit.also { sheet.root.invalidate() }
      // Both slop and fling limits come back as Float and are scaled for the sheet's display.
      9.toByte() -> ViewConfiguration.get(sheet.context).scaledTouchSlop.toFloat()
      10.toByte() -> ViewConfiguration.get(sheet.context).scaledMaximumFlingVelocity.toFloat()
      11.toByte() -> Unit.also { sheet.contentScrollAccessibility?.close() }
      12.toByte() -> Unit.also { sheet.root.invalidate() }
      // This is false once the sheet is disposed or an animated dismiss is already pending.
      13.toByte() -> !sheet.disposed && !sheet.animatedDismissRequested
      14.toByte() -> sheet.style.textDensity.density
      else -> sheet.dismissalAllowed()
    }
  }
}
