/*
 * Runs one suspend animation on a NativeActionSheet, chosen by kind.
 */
package garravan.ui.components

// Coroutine body launched for a NativeActionSheet; `kind` selects the sheet animation to run.
class HideThen(
  private val sheet: NativeActionSheet,
  private val kind: Byte,
) {
  suspend operator fun invoke() {
    when (kind.toInt()) {
      // Hides the sheet and carries over the last drag velocity.
      0, 2 -> sheet.state.animateTo(NativeSheetValue.HIDDEN, NativeActionSheetState.hideSpec, sheet.state.lastVelocity, false)
      1 -> sheet.predictive.animateTo(0f) { sheet.applyMotion() }
      3, 4, 6 -> sheet.state.show()
      // Resets the predictive value to 0 at once, without animating.
      5 -> { sheet.predictive.snapTo(0f); sheet.applyMotion() }
      else -> sheet.state.show()
    }
  }
}
