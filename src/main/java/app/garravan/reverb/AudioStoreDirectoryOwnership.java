/*
 * Keeps a table of claimed audio store directories so a caller can claim several at once, waiting
 * while another caller holds any of them. Each directory becomes a string key, and owners maps
 * each claimed key to a fresh token. Every AudioStoreDirectoryOwnershipRelease returned by
 * awaitAll must be closed to free its key and wake waiting threads.
 */
package app.garravan.reverb;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;

import kotlin.collections.CollectionsKt;

public final class AudioStoreDirectoryOwnership {
    public final Object monitor = new Object();
    /**
     * Maps each claimed key to its owner's token; awaitAll and release close() both read and write
     * it only while holding monitor.
     */
    public final HashMap<String, Object> owners = new HashMap<>();

    public static String key(File file) throws IOException {
        File parentFile = file.getAbsoluteFile().getParentFile();
        if (parentFile != null) {
            // Only the parent is made canonical, so /a/./b/raw becomes /a/b/raw, while the last
            // name stays as written.
            return new File(parentFile.getCanonicalFile(), file.getName()).getPath();
        }
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Required value was null.");
        return null;
    }

    /** Waits until none of the directories is owned, then takes ownership of all of them at once. */
    public final ArrayList<AudioStoreDirectoryOwnershipRelease> awaitAll(ArrayList<File> directories,
            kotlin.jvm.functions.Function0<Boolean> cancelled) {
        try {
            ArrayList<String> keys = new ArrayList<>(directories.size());
            for (File directory : directories) {
                keys.add(key(directory));
            }
            // If two directories give the same key, the claim loop is skipped and the branch below
            // runs.
            if (CollectionsKt.distinct(keys).size() == keys.size()) {
                waiting:
                while (!(Boolean) cancelled.invoke()) {
                    synchronized (monitor) {
                        for (String key : keys) {
                            if (owners.containsKey(key)) {
                                try {
                                    // wait releases monitor until a close() notifyAll or the 50 ms
                                    // timeout; then the outer loop checks cancellation and every
                                    // key again.
                                    monitor.wait(50L);
                                } catch (InterruptedException exception) {
                                    // Sets the interrupt flag again before surfacing the interrupt
                                    // as an InterruptedIOException that keeps the original cause.
                                    Thread.currentThread().interrupt();
                                    InterruptedIOException interrupted =
                                            new InterruptedIOException("Interrupted awaiting previous audio work");
                                    interrupted.initCause(exception);
                                    throw interrupted;
                                }
                                continue waiting;
                            }
                        }
                        // This runs only when no key is owned, and the claim happens in the same
                        // synchronized block as the check, so callers get all the keys or none.
                        ArrayList<AudioStoreDirectoryOwnershipRelease> releases = new ArrayList<>(keys.size());
                        for (String key : keys) {
                            Object token = new Object();
                            owners.put(key, token);
                            releases.add(new AudioStoreDirectoryOwnershipRelease(this, key, token));
                        }
                        return releases;
                    }
                }
                throw new AudioStoreAdmissionCancelledException();
            }
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Duplicate raw-buffer directory");
            return null;
        } catch (Throwable thrown) {
            // Rethrows the throwable unchanged, so the checked IOException from key() escapes
            // without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
