/*
 * Wraps a duplicate of an open file's descriptor in an AtomicWritePublicationProof whose callbacks
 * match a path against, close or resolve the identity of that duplicate. If building the proof
 * throws, the duplicate is closed and any close failure is attached as suppressed before the
 * original error is rethrown.
 */
package app.garravan.reverb

import android.system.Os
import java.io.File
import java.io.FileDescriptor

internal fun openAtomicWritePublicationProof(
    file: File,
    descriptor: FileDescriptor
): AtomicWritePublicationProof {
    // The proof works on a duplicate descriptor of its own.
    val publicationDescriptorValue = Os.dup(descriptor)
    try {
        return AtomicWritePublicationProof(
            file,
            { target: File ->
                fileDescriptorIdentityMatches(
                    resolvePathIdentity(target, PathIdentityKind.FILE),
                    resolveFileDescriptorIdentity(publicationDescriptorValue),
                )
            },
            { Os.close(publicationDescriptorValue) },
            {
                resolveFileDescriptorIdentity(publicationDescriptorValue)
            }
        )
    } catch (error: Throwable) {
        try {
            Os.close(publicationDescriptorValue)
        } catch (closeError: Throwable) {
            if (closeError !== error) error.addSuppressed(closeError)
        }
        throw error
    }
}
