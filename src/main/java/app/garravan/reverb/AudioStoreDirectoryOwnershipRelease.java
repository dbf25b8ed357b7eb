/*
 * Closing a release drops one directory claim and wakes the threads waiting in awaitAll.
 */
package app.garravan.reverb;

import java.io.Closeable;

public final class AudioStoreDirectoryOwnershipRelease implements Closeable {
    public final AudioStoreDirectoryOwnership owner;
    public final String key;
    public final Object token;

    public AudioStoreDirectoryOwnershipRelease(AudioStoreDirectoryOwnership owner, String key, Object token) {
        this.owner = owner;
        this.key = key;
        this.token = token;
    }

    @Override
    public final void close() {
        synchronized (owner.monitor) {
            // Tokens are compared by identity, so a repeated close, or a close after a new token
            // has claimed the key, changes nothing.
            if (owner.owners.get(key) == token) {
                owner.owners.remove(key);
                owner.monitor.notifyAll();
            }
        }
    }
}
