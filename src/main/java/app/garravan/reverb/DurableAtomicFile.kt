/*
 * Finishes a file write by running the caller's write callback, syncing the descriptor, then
 * publishing and confirming the result. A proof object holds a duplicated descriptor, so the
 * published path can be compared against the written file. The original stream stays open until
 * those checks finish.
 */
package app.garravan.reverb

import android.system.Os
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException

internal fun finishDurableAtomicWrite(
    file: File,
    stream: FileOutputStream,
    write: (FileOutputStream) -> Unit,
    isPersisted: () -> Boolean,
    publish: () -> Unit,
) {
    write(stream)
    // Sync runs before publish so the data reaches disk before the file becomes visible.
    stream.fd.sync()
    openAtomicWritePublicationProof(file, stream.fd).use { proof ->
        publish()
        stream.use { opened ->
            proof.requirePublished()
            if (!isPersisted()) {
                throw IOException("Unable to persist AtomicFile publication: ${file.path}")
            }
            // Checked again after isPersisted, so any change during that step still fails the
            // call.
            proof.requirePublished()
        }
    }
}

private fun openAtomicWritePublicationProof(
    file: File,
    fileDescriptor: FileDescriptor,
): AtomicWritePublicationProof {
    // The duplicate outlives the stream, which closes first, and is handed to the proof's close
    // lambda.
    val ownedDescriptor = Os.dup(fileDescriptor)
    try {
        // The proof checks that a path still resolves to the duplicated descriptor's file.
        return AtomicWritePublicationProof(
            file,
            { target: File ->
                fileDescriptorIdentityMatches(
                    resolvePathIdentity(target, PathIdentityKind.FILE),
                    resolveFileDescriptorIdentity(ownedDescriptor),
                )
            },
            { Os.close(ownedDescriptor) },
            { resolveFileDescriptorIdentity(ownedDescriptor) },
        )
    } catch (error: Throwable) {
        try {
            Os.close(ownedDescriptor)
        } catch (closeError: Throwable) {
            // Skips self-suppression, which addSuppressed rejects.
            if (closeError !== error) {
                error.addSuppressed(closeError)
            }
        }
        throw error
    }
}
