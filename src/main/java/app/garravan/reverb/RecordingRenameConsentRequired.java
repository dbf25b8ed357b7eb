/*
 * SecurityException signalling that renaming a recording needs the user's write permission. It
 * carries the recording, the intended display name, the state observed before the attempt and a
 * legacy IntentSender, so the caller can ask for consent and then retry.
 */
package app.garravan.reverb;

import android.content.IntentSender;

public final class RecordingRenameConsentRequired extends SecurityException {
    public final RecordingEntity recording;
    public final String displayName;
    public final MediaStoreRenameObservation before;
    public final IntentSender legacySender;

    public RecordingRenameConsentRequired(RecordingEntity recording,
                                          String displayName,
                                          MediaStoreRenameObservation before,
                                          SecurityException cause,
                                          IntentSender legacySender) {
        // The message is fixed, and the original security failure stays reachable through
        // getCause.
        super("Write permission is required to rename this recording", cause);
        this.recording = recording;
        this.displayName = displayName;
        this.before = before;
        this.legacySender = legacySender;
    }
}
