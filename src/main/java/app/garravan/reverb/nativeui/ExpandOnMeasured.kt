/*
 * Animates the sheet to EXPANDED using the spatial spec, starting from the state's last recorded
 * velocity.
 */
package app.garravan.reverb.nativeui

internal suspend fun ReverbActionSheetDialog.expandOnMeasured() {
    state.animateTo(
        targetValue = NativeSheetValue.EXPANDED,
        animationSpec = NativeActionSheetState.spatialSpec,
        velocity = state.lastVelocity,
    )
}
