/*
 * Animates the sheet to whichever value computeTarget picks from the offset, the current value and
 * the fling velocity.
 */
package app.garravan.reverb.nativeui

internal suspend fun ReverbActionSheetDialog.settleToDismiss(velocity: Float) {
    // Throws IllegalStateException while the offset is still NaN, before any target is computed.
    check(!state.offset.isNaN()) {
        "Sheet offset was read before measurement"
    }
    val target = state.computeTarget(
        offset = state.offset,
        lastValue = state.currentValue,
        velocity = velocity,
    )
    state.animateTo(
        targetValue = target,
        animationSpec = NativeActionSheetState.spatialSpec,
        velocity = velocity,
    )
}
