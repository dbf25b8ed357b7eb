/*
 * Ends a failed trim save by clearing the busy state and storing a readable error on the revision.
 * When the catalog identity changed while the screen is active and resumed, it also reports the
 * trim state as uncertain.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import app.garravan.reverb.NativeRecordingInlinePlayerController.Revision

private class TrimFailedHandler(
    private val controller: NativeRecordingInlinePlayerController,
    private val input: NativeInlinePlayerInput,
    private val revision: Revision,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        controller.trimSaving = false
        input.callbacks.onBusyChange(false)
        val message = recordingTrimFailureMessage(controller.appContext, throwable)
        revision.trimError = message
        if (throwable is RecordingCatalogIdentityChangedException &&
            controller.input.screenActive &&
            controller.lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            input.callbacks.onTrimStateUncertain()
        }
    }
}
