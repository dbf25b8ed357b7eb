/*
 * Snaps predictive progress to the eased raw value, or to 0 when dismissal isn't allowed, then
 * applies motion.
 */
package app.garravan.reverb.nativeui

internal suspend fun ReverbActionSheetDialog.snapPredictive(raw: Float) {
  predictive.snapTo(if (dismissalAllowed()) ReverbActionSheetDialog.PREDICTIVE_EASING.transform(raw) else 0f)
  applyMotion()
}
