package app.garravan.reverb.nativeui

suspend fun ReverbActionSheetDialog.settleToDismiss(velocity: Float) {
    // A NaN offset means no measurement yet, and computing a target from it would be meaningless.
    check(!state.offset.isNaN()) {
        "Sheet offset was read before measurement"
    }
    // The target comes from the current offset, value and velocity, so it is not necessarily
    // HIDDEN.
    val target = state.computeTarget(
        currentOffset = state.offset,
        fromValue = state.currentValue,
        velocity = velocity,
    )
    state.animateTo(
        target = target,
        spec = NativeActionSheetState.spatialSpec,
        initialVelocity = velocity,
    )
}
