/*
 * Picks the home capture state by checking the cases in order, so the first one that matches wins.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.ReverbService

import garravan.ui.reverb.home.ReverbHomeCaptureState

// Maps the selected buffer slot and capture flags to the home capture state.
object ReverbHomeCaptureStateFunction : (
    ReverbService.BufferSlot,
    Boolean,
    Boolean,
    Boolean,
    ReverbService.BufferSlot?
) -> ReverbHomeCaptureState {
    override fun invoke(
        selected: ReverbService.BufferSlot,
        connected: Boolean,
        oneShotFilled: Boolean,
        capturing: Boolean,
        captureSlot: ReverbService.BufferSlot?
    ): ReverbHomeCaptureState = when {
        // Being disconnected beats everything, even an active capture into the selected slot. A
        // capture into a different slot falls through, so a selected, filled ONE_SHOT gives
        // FILLED.
        !connected -> ReverbHomeCaptureState.DISABLED
        capturing && captureSlot == selected -> ReverbHomeCaptureState.RECORDING
        selected == ReverbService.BufferSlot.ONE_SHOT && oneShotFilled ->
            ReverbHomeCaptureState.FILLED

        else -> ReverbHomeCaptureState.READY
    }
}
