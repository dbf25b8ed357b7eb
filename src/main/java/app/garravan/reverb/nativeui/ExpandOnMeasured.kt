package app.garravan.reverb.nativeui

/**
 * Expand run once anchors are measured, carrying over the last recorded velocity.
 */
suspend fun ReverbActionSheetDialog.expandOnMeasured() {
    state.animateTo(
        target = NativeSheetValue.EXPANDED,
        spec = NativeActionSheetState.spatialSpec,
        initialVelocity = state.lastVelocity,
    )
}
