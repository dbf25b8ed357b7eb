/*
 * Syncs the views to the sheet state: it moves the surface when not measuring, publishes changes
 * to the scrim target, redraws the handle and applies motion.
 */
package app.garravan.reverb.nativeui

import kotlin.math.roundToInt

internal fun ReverbActionSheetDialog.applySheetState() {
  val root = root
  val state = root.state
  val surface = root.surface
  if (!root.measuring) {
    // Move the laid-out surface to the sheet's current offset.
    if (!state.offset.isNaN() && surface.isLaidOut) {
      surface.offsetTopAndBottom(state.offset.roundToInt() - surface.top)
    }
    root.updateContentInsets()
  }
  val target = if (this.state.getTargetValue() == NativeSheetValue.HIDDEN) 0f else 1f
  // Only changes are sent, so repeated calls don't resend the same target.
  if (target != scrimTarget) {
    scrimTarget = target
    scrimTargets.trySend(target)
  }
  handle.invalidate()
  applyMotion()
}
