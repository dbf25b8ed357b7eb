/*
 * Mutable per-player flags together with a seek queue and a fine-seek position, starting with the
 * initial auto-start pending.
 */
package app.garravan.reverb;

public final class InlinePlayerBookkeeping {
    public boolean fineSeekShuttleActive;
    public boolean released;
    public boolean resumeAfterScrub;
    public final InlinePlaybackSeekQueue seeks = new InlinePlaybackSeekQueue();
    public final FineSeekPosition fineSeekPosition = new FineSeekPosition();
    public boolean initialAutoStartPending = true;

    /**
     * Clears every resume path together: the fine-seek position, the queue's resume flag and
     * resumeAfterScrub.
     */
    public final void revokeResume() {
        fineSeekPosition.reset();
        seeks.setResume(false);
        resumeAfterScrub = false;
    }
}
