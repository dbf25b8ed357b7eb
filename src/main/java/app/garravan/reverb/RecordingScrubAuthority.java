/*
 * Gives one scrub session, identified by its key, control over at most one SlotHolder3 handle
 * at a time. attach accepts a candidate only while the session is active and no different handle
 * is held; a rejected candidate has its owner retired and is asked to go quiet. revoke ends the
 * session once and retires and quiets the handle it held. detach releases a handle without
 * retiring it. State changes happen under lock.
 */
package app.garravan.reverb;

import garravan.ui.common.SlotHolder3;

public final class RecordingScrubAuthority {
    public final RecordingScrubKey key;
    public final boolean resumePlayback;
    public final Integer playbackAudioSessionId;
    public final Object lock;
    /**
     * Volatile so that reads made outside the lock see the latest value.
     */
    public volatile boolean active;
    public SlotHolder3 handle;
    public volatile boolean playbackSuspended;

    public RecordingScrubAuthority(RecordingScrubKey key, boolean resumePlayback, Integer playbackAudioSessionId) {
        this.key = key;
        this.resumePlayback = resumePlayback;
        this.playbackAudioSessionId = playbackAudioSessionId;
        this.lock = new Object();
        this.active = true;
    }

    public final boolean attach(SlotHolder3 candidate) {
        boolean accepted;
        synchronized (this.lock) {
            if (this.active) {
                SlotHolder3 current = this.handle;
                // Attaching the handle already held again is accepted; a different candidate is
                // refused, so the earlier handle keeps control.
                if (current != null && current != candidate) {
                    ((PreviewTrackQuietOwner)candidate.mSpanFactory).retire();
                    accepted = false;
                } else {
                    this.handle = candidate;
                    accepted = true;
                }
            } else {
                ((PreviewTrackQuietOwner)candidate.mSpanFactory).retire();
                accepted = false;
            }
        }

        // requestQuiet is called after the lock is released, so its work does not hold up other
        // attach, detach or revoke callers.
        if (!accepted) {
            candidate.requestQuiet();
        }

        return accepted;
    }

    public final void detach(SlotHolder3 candidate) {
        synchronized (this.lock) {
            // Only the handle currently held is cleared; detaching a stale or rejected candidate
            // leaves the current one in place.
            if (this.handle == candidate) {
                this.handle = null;
            }
        }
    }

    public final void revoke() {
        SlotHolder3 current;
        synchronized (this.lock) {
            // revoke is idempotent; once active is false it stays false, and every later attach is
            // rejected.
            if (!this.active) {
                return;
            }

            this.active = false;
            current = this.handle;
            if (current != null) {
                ((PreviewTrackQuietOwner)current.mSpanFactory).retire();
            }

            this.handle = null;
        }

        if (current != null) {
            current.requestQuiet();
        }
    }
}
