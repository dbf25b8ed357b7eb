/*
 * Tracks owners by identity in a registry and mirrors the registry's active owner into a
 * RecordingTileHandoffController that carries an increasing epoch. Both methods lock the mailbox
 * first and then the registry, so any other code taking both locks needs the same order to avoid
 * deadlock.
 */
package app.garravan.reverb;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class IdentityFrameMailbox {
    public volatile RecordingTileHandoffController active;
    public long lastEpoch;
    public final IdentityOwnerRegistry owners = new IdentityOwnerRegistry((byte) 0);

    public final synchronized void clearAll() {
        IdentityOwnerRegistry owners = this.owners;
        synchronized (owners) {
            ((ArrayList) owners.owners).clear();
            owners.active = null;
        }
        active = null;
    }

    public final synchronized boolean unregister(Object owner) {
        IdentityOwnerRegistry owners = this.owners;
        boolean wasActive;
        synchronized (owners) {
            wasActive = owners.active == owner;
            // Removal uses reference identity through IdentityOwnerMatcher, so an equal but
            // distinct object stays registered.
            CollectionsKt.removeAll((ArrayList) owners.owners, new IdentityOwnerMatcher(owner));
            if (wasActive) {
                // When the active owner leaves, the most recently added remaining owner takes
                // over, and an empty list leaves no active owner.
                owners.active = CollectionsKt.lastOrNull((ArrayList) owners.owners);
            }
        }
        // Removing an owner that is not active changes nothing else and returns false.
        if (!wasActive) {
            return false;
        }
        Object nextOwner = this.owners.active;
        // lastEpoch is bumped before use, e.g. from 4 to 5, so each new controller gets an epoch
        // not used before; clearAll does not reset it.
        this.active = nextOwner != null ? new RecordingTileHandoffController(nextOwner, lastEpoch += 1L) : null;
        return true;
    }
}
