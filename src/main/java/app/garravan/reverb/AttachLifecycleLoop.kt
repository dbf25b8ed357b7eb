package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

internal class AttachLifecycleLoop(
    private val owner: NativeCaptureUiOwner,
) {

    /** Schedule recorder-state polling only in RESUMED and cancel it in every other host state. */
    suspend fun run() {
        // Polling stops when the host leaves RESUMED and restarts from the top on the next resume.
        owner.lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                owner.service?.let { recorder ->
                    owner.requestRecorderState(recorder)
                    // Each 500 ms tick refreshes state and drains any recorder error.
                    pendingRecorderError(recorder)
                }
                delay(500)
            }
        }
    }

    /** Surface a pending recorder error exactly once. */
    private fun pendingRecorderError(recorder: ReverbService) {
        // getAndSet(null) clears the error as it is read, so it is shown only once.
        recorder.recorderErrors.pending.getAndSet(null)?.let {
            owner.errorMessage = it
            owner.publish()
        }
    }
}
