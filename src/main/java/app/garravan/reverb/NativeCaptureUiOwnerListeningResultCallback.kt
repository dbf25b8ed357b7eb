/*
 * Applies a listening command result only while the screen is alive, the service is the same
 * instance and the connection generation still matches. It returns whether the result was applied.
 */
package app.garravan.reverb

import android.view.HapticFeedbackConstants

class NativeCaptureUiOwnerListeningResultCallback(
    private val owner: NativeCaptureUiOwner,
    private val service: ReverbService,
    private val expectedConnectionGeneration: Long
) : (ReverbService.UiCaptureCommandResult) -> Boolean {
    override fun invoke(result: ReverbService.UiCaptureCommandResult): Boolean {
        val current = owner.screenAlive.get() &&
            owner.service === service &&
            expectedConnectionGeneration == owner.serviceUiOwner.connectionGeneration
        if (current) {
            // Only accepted results at or above the latest seen generation update the state. For
            // example, with latest 7, a result of 6 is ignored and a result of 7 applies again.
            if (
                result.command.accepted &&
                    result.command.generation >= owner.bookkeeping.latestListeningCommandGeneration
            ) {
                owner.bookkeeping.latestListeningCommandGeneration = result.command.generation
                // Any action other than STOP counts as listening.
                owner.isListening = result.action != CaptureBlobTapAction.STOP
                owner.activeBuffer = result.bufferSlot
                owner.view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }
            // The error message and recorder refresh still apply to rejected or older commands, as
            // long as the connection is current.
            result.errorMessage?.let { owner.errorMessage = it }
            owner.requestRecorderState(service)
            owner.publish()
        }
        return current
    }
}
