/*
 * Closeable that releases one entry in an AudioStoreDirectoryOwnership's owners map. Under its
 * monitor, it removes key f$1 only while that key still maps to f$2, then wakes every thread
 * waiting on that monitor.
 */
package app.garravan.reverb;

import java.io.Closeable;

public final class AudioStoreDirectoryOwnership$$ExternalSyntheticLambda0 implements Closeable {
    public final AudioStoreDirectoryOwnership f$0;
    public final String f$1;
    public final Object f$2;

    public AudioStoreDirectoryOwnership$$ExternalSyntheticLambda0(AudioStoreDirectoryOwnership ownership, String str, Object obj) {
        this.f$0 = ownership;
        this.f$1 = str;
        this.f$2 = obj;
    }

    @Override // java.io.Closeable
    public final void close() {
        AudioStoreDirectoryOwnership ownership = this.f$0;
        String str = this.f$1;
        Object obj = this.f$2;
        synchronized (ownership.monitor) {
            // The identity comparison leaves alone any newer value stored under the same key, so a
            // second close removes nothing unless the same object was put back.
            if (ownership.owners.get(str) == obj) {
                ownership.owners.remove(str);
                ownership.monitor.notifyAll();
            }
        }
    }
}
