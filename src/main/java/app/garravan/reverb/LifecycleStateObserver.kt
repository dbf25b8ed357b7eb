/*
 * Reacts to the host lifecycle for one revision of the inline player. On resume it sets an
 * attached trim receiver UI's visibility from whether the screen is active. If the player is
 * prepared and the one-time initial auto-start is still pending on both the revision and the
 * playback coordinator, it uses up both flags and starts playback by seeking to the current
 * position. On pause it hides an attached trim receiver UI and pauses inline playback.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.garravan.reverb.NativeRecordingInlinePlayerController.Revision

private class LifecycleStateObserver(
    private val controller: NativeRecordingInlinePlayerController,
    private val revision: Revision,
) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                controller.activeTrimReceiver.get()?.also { receiver ->
                    val uiCallbacks = receiver.uiCallbacks
                    if (uiCallbacks.attached) {
                        uiCallbacks.visible = controller.input.screenActive
                    }
                }
                val bookkeeping = revision.playbackBookkeeping
                val coordinator = controller.input.playbackOwner
                // Auto-start is held back while a trim is saving or requested, while the revision
                // is in trim mode or the screen is inactive, or when this revision does not own
                // the playback row.
                val rowClaimUnavailable = controller.trimSaving ||
                    controller.input.trimRequested ||
                    revision.trimMode ||
                    !controller.input.screenActive ||
                    !revision.ownsPlaybackRow()
                if (
                    revision.prepared &&
                    bookkeeping.initialAutoStartPending &&
                    !rowClaimUnavailable &&
                    coordinator != null &&
                    coordinator.initialAutoStartAvailable
                ) {
                    // Both flags are cleared before seeking, so the auto-start fires only once
                    // even when later resumes reach this path.
                    coordinator.initialAutoStartAvailable = false
                    bookkeeping.initialAutoStartPending = false
                    revision.seekTo(revision.currentPosition, startAfterSeek = true)
                }
            }

            Lifecycle.Event.ON_PAUSE -> {
                controller.activeTrimReceiver.get()?.also { receiver ->
                    val uiCallbacks = receiver.uiCallbacks
                    if (uiCallbacks.attached) {
                        uiCallbacks.visible = false
                    }
                }
                revision.pauseInlinePlayback()
            }

            else -> Unit
        }
    }
}
