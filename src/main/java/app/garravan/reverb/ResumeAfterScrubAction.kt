/*
 * Resumes an inline player after a scrub, as a callable action, only when every scrub, screen,
 * owner, pending-seek and lifecycle condition holds; a thrown start releases the player and
 * reports the failure.
 */
package app.garravan.reverb

import androidx.lifecycle.Lifecycle
import app.garravan.reverb.NativeRecordingInlinePlayerController.Revision

internal class ResumeAfterScrubAction(
  private val revision: Revision,
  private val controller: NativeRecordingInlinePlayerController,
  private val owner: InlinePlaybackRowOwner?,
) : () -> Unit {
  override fun invoke() {
    val playbackBookkeeping = revision.playbackBookkeeping
    if (
      !playbackBookkeeping.fineSeekShuttleActive || !controller.input.screenActive ||
      owner == null || !controller.input.isCurrentPlaybackOwner(owner) || playbackBookkeeping.seeks.pending ||
      !playbackBookkeeping.resumeAfterScrub || !controller.lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) {
      return
    }
    val player = revision.mediaPlayer ?: return
    runCatching {
      // Ownership is checked again inside runCatching; if it no longer holds, nothing starts and
      // isPlaying stays unchanged.
      val start = controller.input.isCurrentPlaybackOwner(owner)
      if (start) {
        player.start()
    }
      start }.onSuccess { started ->
      if (started) revision.isPlaying = true
    }.onFailure {
      revision.releasePlayer()
      controller.input.callbacks.onPlaybackFailed()
    }
  }
}
