/*
 * Handles the trim action for one recording; the context menu is closed in either case.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.AppFeedbackCenter
import app.garravan.reverb.FeedbackTone
import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.R
import app.garravan.reverb.RecordingEntity

class ReverbLibraryScreenContentExternalSyntheticLambda4(
    @JvmField val content: ReverbLibraryScreenContent,
    @JvmField val entity: RecordingEntity,
) : Function0<Unit> {

    override fun invoke() {
        val owner: NativeLibraryController = content.owner
        val id = entity.id
        owner.contextMenuRecordingId = null
        // A blank fileIdentity means there is no file to trim, so an error message is posted
        // instead. Otherwise the row is expanded and the id is stored as the pending trim request.
        if (entity.fileIdentity.isBlank()) {
            val string = owner.context.resources.getString(R.string.recording_unavailable)
            AppFeedbackCenter.post(string, FeedbackTone.ERROR)
        } else {
            owner.setExpandedRecording(id)
            owner.trimRequestRecordingId = id
        }
    }
}
