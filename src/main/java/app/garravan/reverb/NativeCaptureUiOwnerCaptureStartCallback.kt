/*
 * Starts capture for one buffer slot by submitting a four-stage command to the service's capture
 * queue, and returns whether submission succeeded. Nothing is submitted while the service is being
 * destroyed, or when its stores are not ready and a configuration retry is not possible.
 */
package app.garravan.reverb

import android.os.Looper

class NativeCaptureUiOwnerCaptureStartCallback(
    private val slot: ReverbService.BufferSlot,
    private val service: ReverbService
) : (CaptureCommandFeedback) -> Boolean {
    override fun invoke(feedback: CaptureCommandFeedback): Boolean {
        // Must run on the main looper; a call from any other thread throws IllegalStateException.
        check(Looper.myLooper() == Looper.getMainLooper())
        var submitted = false
        if (
            !service.serviceDestroying &&
                (service.captureStoresReady || service.canRetryCaptureConfiguration(false))
        ) {
            // Read once before submitting and passed to startBlobCapture, so the capture is tied
            // to the fence generation seen at this moment.
            val generation = service.captureControlFence.generation.get()
            try {
                submitted = service.captureCommands.submit(
                    { service.markDispatchStartedOnMain() },
                    { work -> service.audioHandler.post(work) || service.recordDispatchFailureOnMain() },
                    { service.cancelQueuedDispatch() },
                    { service.startBlobCapture(feedback, slot, generation) }
                )
            } catch (error: RuntimeException) {
                service.reportError(
                    ReverbService.userFacingError(service.getString(R.string.recording_unavailable), error)
                )
            }
            // A thrown error or a rejected submit both leave submitted false, so a state publish
            // is posted for the UI to re-read service state.
            if (!submitted) service.mainHandler.post { service.publishState() }
        }
        return submitted
    }
}
