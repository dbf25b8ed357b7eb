/*
 * Ends a successful trim save by clearing the busy state and leaving trim mode, then reports the
 * saved recording only if the screen is active and resumed.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import app.garravan.reverb.NativeRecordingInlinePlayerController.Revision

private class TrimSavedHandler(
    private val controller: NativeRecordingInlinePlayerController,
    private val input: NativeInlinePlayerInput,
    private val revision: Revision,
) : (RecordingEntity) -> Unit {
    override fun invoke(savedRecording: RecordingEntity) {
        controller.trimSaving = false
        input.callbacks.onBusyChange(false)
        // Trim mode ends even when the result is not reported.
        revision.trimMode = false
        if (controller.input.screenActive &&
            controller.lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            input.callbacks.onTrimSaved(savedRecording)
        }
    }
}
