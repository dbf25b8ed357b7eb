package app.garravan.reverb.nativeui

/**
 * Hides with the hide spec, starting from the last recorded velocity.
 */
suspend fun ReverbActionSheetDialog.animateDismiss() {
    state.animateTo(
        target = NativeSheetValue.HIDDEN,
        spec = NativeActionSheetState.hideSpec,
        initialVelocity = state.lastVelocity,
    )
}
