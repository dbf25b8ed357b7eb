/*
 * Animates the sheet to HIDDEN using the hide spec, starting from the state's last recorded
 * velocity.
 */
package app.garravan.reverb.nativeui

internal suspend fun ReverbActionSheetDialog.animateDismiss() {
    state.animateTo(
        targetValue = NativeSheetValue.HIDDEN,
        animationSpec = NativeActionSheetState.hideSpec,
        velocity = state.lastVelocity,
    )
}
