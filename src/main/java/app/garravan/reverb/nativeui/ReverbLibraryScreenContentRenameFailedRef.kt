/*
 * Handles a failed rename by closing the rename dialog, dropping its recording and clearing the
 * selection. It then posts the localized failure text to AppFeedbackCenter with the error tone and
 * refreshes the controller.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.AppFeedbackCenter
import app.garravan.reverb.FeedbackTone
import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.R

internal class ReverbLibraryScreenContentRenameFailedRef(
    private val receiver: NativeLibraryController
) : Function0<Unit> {
    override fun invoke() {
        receiver.showRenameDialog = false
        receiver.renameRecording = null
        receiver.clearSelection()
        AppFeedbackCenter.post(
            receiver.context.getString(R.string.rename_recording_failed),
            FeedbackTone.ERROR
        )
        receiver.refresh(false)
    }
}
