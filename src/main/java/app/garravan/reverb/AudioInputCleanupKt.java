/*
 * Reports a failed audio input release in two ways: the throwable goes to the incident store for
 * background recording, and a feedback message with an error tone is posted.
 */
package app.garravan.reverb;

import android.content.Context;

public abstract class AudioInputCleanupKt {
    public static final void reportAudioInputReleaseFailure(ReverbService service, String source, Throwable exception) {
        Context appContext = service.getApplicationContext();
        RecordingIncidentStore.recordUnexpectedErrorInBackground(appContext, source, exception);
        AppFeedbackCenter.post(appContext.getString(R.string.audio_input_release_failed), FeedbackTone.ERROR);
    }
}
