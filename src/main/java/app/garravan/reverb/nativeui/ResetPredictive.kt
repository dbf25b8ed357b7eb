/*
 * Snaps predictive to zero, then reapplies motion so the view reflects the reset.
 */
package app.garravan.reverb.nativeui

internal suspend fun ReverbActionSheetDialog.resetPredictive() {
    predictive.snapTo(0f)
    applyMotion()
}
