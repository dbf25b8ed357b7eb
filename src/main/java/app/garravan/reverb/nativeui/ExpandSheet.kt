package app.garravan.reverb.nativeui

/**
 * Expands with the spatial spec, carrying over the last recorded velocity.
 */
suspend fun ReverbActionSheetDialog.expandSheet() {
    state.animateTo(
        target = NativeSheetValue.EXPANDED,
        spec = NativeActionSheetState.spatialSpec,
        initialVelocity = state.lastVelocity,
    )
}
