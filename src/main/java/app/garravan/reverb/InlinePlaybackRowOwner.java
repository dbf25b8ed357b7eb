/*
 * Names the recording a row owns and whether its playback is restored automatically, plus a
 * one-shot permission for the first auto-start.
 */
package app.garravan.reverb;

public final class InlinePlaybackRowOwner {
    public final String recordingId;
    public final boolean automaticRestore;
    public boolean initialAutoStartAvailable;

    public InlinePlaybackRowOwner(String recordingId, boolean automaticRestore) {
        this.recordingId = recordingId;
        this.automaticRestore = automaticRestore;
        initialAutoStartAvailable = true;
    }

    /**
     * Returns true on the first call only and false on every later call, so the auto-start fires
     * at most once per instance.
     */
    public final boolean consumeInitialAutoStart() {
        if (!initialAutoStartAvailable) {
            return false;
        }
        initialAutoStartAvailable = false;
        return true;
    }
}
