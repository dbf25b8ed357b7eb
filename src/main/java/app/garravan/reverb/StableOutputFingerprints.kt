/*
 * Reads an output's content digest together with the identity of the object it was read from, and
 * compares such fingerprints. A read counts only when the object kept one identity from before the
 * read to after it: a file's path identity (RecordingFilesKt's "stat:" form) and its open
 * descriptor's, or a MediaStore/SAF object's document identity; otherwise it yields null.
 */
package app.garravan.reverb

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.security.MessageDigest

/** The SHA-256 and byte count of everything left in input. */
private fun readCopyDigest(input: InputStream, signal: CancellationSignal?): CopyDigest {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    var count = 0L
    while (true) {
        signal?.throwIfCanceled()
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
        count += read
    }
    return CopyDigest(count, digest.digest())
}

/** The file's digest and path identity; null when it is missing or changed while it was read. */
fun readStableFileOutputFingerprint(file: File, signal: CancellationSignal? = null): StableOutputFingerprint? {
    val identity = resolvePathIdentity(file, PathIdentityKind.FILE) ?: return null
    val digest = try {
        FileInputStream(file).use { input ->
            if (resolveFileDescriptorIdentity(input.fd) != identity) return null
            readCopyDigest(input, signal).takeIf { resolveFileDescriptorIdentity(input.fd) == identity }
        }
    } catch (missing: FileNotFoundException) {
        null
    } ?: return null
    return if (resolvePathIdentity(file, PathIdentityKind.FILE) == identity) StableOutputFingerprint(digest, identity, null) else null
}

/**
 * The output's fingerprint: a FILE's as readStableFileOutputFingerprint reads it, a provider
 * object's with its document identity, named after recordedIdentity's id; null when it is gone or
 * changed during the read.
 */
internal fun readStableOutputFingerprint(
    context: Context,
    storageType: RecordingStorageType,
    id: String,
    recordedIdentity: String?,
): StableOutputFingerprint? {
    if (storageType == RecordingStorageType.FILE) return readStableFileOutputFingerprint(File(id))
    val uri = Uri.parse(id)
    val identity = resolveProviderRecordingIdentity(context, storageType, uri, recordedIdentity.orEmpty()) ?: return null
    val digest = try {
        context.contentResolver.openInputStream(uri)?.use { readCopyDigest(it, null) }
    } catch (missing: FileNotFoundException) {
        null
    } ?: return null
    val after = resolveProviderRecordingIdentity(context, storageType, uri, recordedIdentity.orEmpty())
    return if (after == identity) StableOutputFingerprint(digest, null, identity) else null
}

/** The same content under the same identity: the file's path identity, or the provider's document identity. */
fun stableOutputFingerprintMatches(
    streamType: RecordingStorageType,
    expected: StableOutputFingerprint,
    actual: StableOutputFingerprint,
): Boolean = copyDigestMatches(expected.digest, actual.digest) &&
    if (streamType == RecordingStorageType.FILE) {
        fileIdentityMatches(expected.fileKey, actual.fileKey)
    } else {
        !expected.providerIdentity.isNullOrBlank() &&
            providerRecordingIdentityMatches(expected.providerIdentity, actual.providerIdentity)
    }

/**
 * A published save read back is still the saved output when its content is unchanged and it is the
 * same object: the same file across a rename, or the same document (id, device and inode) even if
 * the provider has touched it since, which the caller then adopts as a new revision.
 */
fun verifiedSaveOutputFingerprintMatches(
    storageType: RecordingStorageType,
    expected: StableOutputFingerprint,
    observed: StableOutputFingerprint,
): Boolean {
    if (!copyDigestMatches(expected.digest, observed.digest)) return false
    if (storageType == RecordingStorageType.FILE) return sameFileObjectAcrossRename(expected.fileKey, observed.fileKey)
    val before = expected.providerIdentity?.let(PcmNormalizer::parseDocumentNativeIdentity) ?: return false
    val after = observed.providerIdentity?.let(PcmNormalizer::parseDocumentNativeIdentity) ?: return false
    return before.id == after.id && before.device == after.device && before.inode == after.inode
}
