/*
 * Reports a failure while releasing a saved-recording preview player: it records the throwable in
 * the background incident store and posts an error message for the user.
 */
package app.garravan.reverb

private class ReleaseErrorHandler(
    private val controller: NativeRecordingInlinePlayerController,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        RecordingIncidentStore.recordUnexpectedErrorInBackground(
            context = controller.appContext,
            scope = "Saved recording preview AudioTrack cleanup",
            throwable = throwable,
        )
        AppFeedbackCenter.post(
            message = controller.appContext.getString(R.string.audio_preview_release_failed),
            tone = FeedbackTone.ERROR,
        )
    }
}
