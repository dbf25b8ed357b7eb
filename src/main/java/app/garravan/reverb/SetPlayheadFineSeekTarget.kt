/*
 * Resets the fine-seek target to the playhead, but only outside trim mode, so a chosen trim edge
 * is kept.
 */
package app.garravan.reverb

import app.garravan.reverb.NativeRecordingInlinePlayerController.Revision
import garravan.ui.reverb.InlineFineSeekTarget

private class SetPlayheadFineSeekTarget(
    private val revision: Revision,
) : () -> Unit {
    override operator fun invoke() {
        if (!revision.trimMode) {
            revision.fineSeekTarget = InlineFineSeekTarget.PLAYHEAD
        }
    }
}
