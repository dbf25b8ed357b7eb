/*
 * Checks that an AtomicFile-style write at baseFile is bound to one descriptor, and later that the
 * write was published. The constructor requires the base path's backing state to be present and
 * exactly one candidate to match; otherwise construction does not complete. requirePublished
 * expects the base file alone to remain and to match the descriptor. publishedDescriptorIdentity
 * cross-checks the identity string from readDescriptorIdentity against the base file's path
 * identity. close only runs closeDescriptor.
 */
package app.garravan.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import java.io.Closeable;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class AtomicWritePublicationProof implements Closeable {
    public final File baseFile;
    public final Function0<Unit> closeDescriptor;
    public final Function0<String> readDescriptorIdentity;
    public final Function1<File, Boolean> matchesDescriptor;

    public AtomicWritePublicationProof(File baseFile, Function1<File, Boolean> matchesDescriptor, Function0<Unit> closeDescriptor, Function0<String> readDescriptorIdentity) {
        this.baseFile = baseFile;
        this.matchesDescriptor = matchesDescriptor;
        this.closeDescriptor = closeDescriptor;
        this.readDescriptorIdentity = readDescriptorIdentity;
        if (PcmNormalizer.atomicFileRegularBackingState(baseFile) == StoragePathState.PRESENT) {
            // Exactly one of the base file and its ".new" sibling must be a regular file matching the descriptor.
            List candidates = CollectionsKt.listOf(baseFile, new File(FileProvider$$ExternalSyntheticOutline0.m$1(baseFile.getPath(), ".new")));
            int i = 0;
            if (!candidates.isEmpty()) {
                Iterator it = candidates.iterator();
                while (it.hasNext()) {
                    File candidate = (File) it.next();
                    StoragePathObservation observation = PcmNormalizer.observeStoragePath(candidate);
                    if (observation.state == StoragePathState.PRESENT && observation.isRegularFile && ((Boolean) this.matchesDescriptor.invoke(candidate)).booleanValue()) {
                        i++;
                        if (i < 0) {
                            CollectionsKt.throwCountOverflow();
                            throw null;
                        }
                    }
                }
            }
            // Zero matches and two matches both fall through to the failure path; only a single
            // matching candidate binds the proof.
            if (i == 1) {
                return;
            }
        }
        throw new IllegalStateException(FileProvider$$ExternalSyntheticOutline0.m("Unable to bind AtomicFile output: ", this.baseFile.getPath()));
    }

    @Override // java.io.Closeable
    public final void close() {
        this.closeDescriptor.invoke();
    }

    public final String publishedDescriptorIdentity() {
        String identity = (String) this.readDescriptorIdentity.invoke();
        // A blank identity is treated the same as a missing one, and either gives null.
        if (StringsKt.isBlank(identity)) {
            identity = null;
        }
        // The reported identity is returned only when it matches the identity resolved for
        // baseFile as a FILE path; a mismatch also gives null.
        if (identity == null || !RecordingFilesKt.fileDescriptorIdentityMatches(RecordingFilesKt.resolvePathIdentity(this.baseFile, PathIdentityKind.FILE), identity)) {
            return null;
        }
        return identity;
    }

    public final void requirePublished() {
        StoragePathObservation observation = PcmNormalizer.observeStoragePath(this.baseFile);
        // Publication means the base is a present regular file that matches the descriptor, while
        // both the ".new" and ".bak" siblings are MISSING. Any other combination triggers the
        // failure call, which names the base path.
        if (observation.state != StoragePathState.PRESENT || !observation.isRegularFile || PcmNormalizer.observeStoragePath(new File(FileProvider$$ExternalSyntheticOutline0.m$1(this.baseFile.getPath(), ".new"))).state != StoragePathState.MISSING || PcmNormalizer.observeStoragePath(new File(FileProvider$$ExternalSyntheticOutline0.m$1(this.baseFile.getPath(), ".bak"))).state != StoragePathState.MISSING || !((Boolean) this.matchesDescriptor.invoke(this.baseFile)).booleanValue()) {
            throw new IllegalStateException(FileProvider$$ExternalSyntheticOutline0.m("AtomicFile did not publish its written object: ", this.baseFile.getPath()));
        }
    }
}
