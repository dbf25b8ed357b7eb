/*
 * Closeable that releases one entry in a SavedStateRegistry's recreatorProvider map. Under the
 * impl monitor, it removes key f$1 only while that key still maps to f$2, then wakes every thread
 * waiting on that monitor.
 */
package app.garravan.reverb;

import androidx.savedstate.SavedStateRegistry;

import java.io.Closeable;
import java.util.HashMap;

public final class AudioStoreDirectoryOwnership$$ExternalSyntheticLambda0 implements Closeable {
    public final SavedStateRegistry f$0;
    public final String f$1;
    public final Object f$2;

    public AudioStoreDirectoryOwnership$$ExternalSyntheticLambda0(SavedStateRegistry savedStateRegistry, String str, Object obj) {
        this.f$0 = savedStateRegistry;
        this.f$1 = str;
        this.f$2 = obj;
    }

    @Override // java.io.Closeable
    public final void close() {
        SavedStateRegistry savedStateRegistry = this.f$0;
        String str = this.f$1;
        Object obj = this.f$2;
        synchronized (savedStateRegistry.impl) {
            // The identity comparison leaves alone any newer value stored under the same key, so a
            // second close removes nothing unless the same object was put back.
            if (((HashMap) savedStateRegistry.recreatorProvider).get(str) == obj) {
                ((HashMap) savedStateRegistry.recreatorProvider).remove(str);
                savedStateRegistry.impl.notifyAll();
            }
        }
    }
}
