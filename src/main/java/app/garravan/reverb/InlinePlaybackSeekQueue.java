package app.garravan.reverb;

/** Seek waiting to be applied: its position and whether playback resumes afterwards. */
public final class InlinePlaybackSeekQueue {
    /**
     * Null when there is no queued seek position.
     */
    public Integer queuedPosition;
    public boolean pending;
    public boolean resume;
}
