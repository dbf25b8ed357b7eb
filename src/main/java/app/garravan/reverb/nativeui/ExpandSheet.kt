/*
 * Expands the sheet with the spatial spec; HandleAction launches it to open a hidden sheet.
 */
package app.garravan.reverb.nativeui

internal suspend fun ReverbActionSheetDialog.expandSheet() {
    state.animateTo(
        targetValue = NativeSheetValue.EXPANDED,
        animationSpec = NativeActionSheetState.spatialSpec,
        velocity = state.lastVelocity,
    )
}
