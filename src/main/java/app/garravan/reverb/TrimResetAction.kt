/*
 * Leaves trim mode and clears its error when invoked, unless the controller's trimSaving flag is
 * set.
 */
package app.garravan.reverb

import app.garravan.reverb.NativeRecordingInlinePlayerController.Revision

internal class TrimResetAction(private val controller: NativeRecordingInlinePlayerController, private val revision: Revision) : () -> Unit {
  override fun invoke() {
    if (!controller.trimSaving) revision.apply {
      trimMode = false; trimError = null
    }
  }
}
