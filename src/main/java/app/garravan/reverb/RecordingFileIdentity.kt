/*
 * Where FILE recordings are kept, and the identity that tells whether a path still names the
 * object that was catalogued. A file's identity is "stat:<file key>:<size>:<mtime ms>" and a
 * directory's "directory:<file key>"; the file key (device and inode) survives a rename, the size
 * and time change when the content is rewritten. A path that is missing, or is not of the expected
 * kind, has no identity. An open descriptor's identity is taken with fstat in the same form, so a
 * path and a descriptor on one file agree. MediaStore and SAF recordings carry the document
 * identity of their open descriptor (PcmNormalizer's "document:" form) instead.
 */
@file:JvmName("RecordingFilesKt")

package app.garravan.reverb

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes

/** The app-private folder FILE recordings are saved in; created on first use. */
fun getSavedRecordingsDirectory(context: Context): File =
    File(context.getExternalFilesDir(null) ?: context.filesDir, "Reverb").apply { mkdirs() }

fun resolvePathIdentity(file: File, kind: PathIdentityKind): String? {
    val attributes = runCatching {
        Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    }.getOrNull() ?: return null
    val key = attributes.fileKey()?.toString() ?: return null
    return when (kind) {
        PathIdentityKind.FILE -> if (!attributes.isRegularFile) null else
            "stat:$key:${attributes.size()}:${attributes.lastModifiedTime().toMillis()}"
        PathIdentityKind.DIRECTORY -> if (!attributes.isDirectory) null else "directory:$key"
    }
}

/** True only when a stored identity exists and the observed one is the same. */
fun fileIdentityMatches(expected: String?, actual: String?): Boolean =
    !expected.isNullOrBlank() && expected == actual

/**
 * The identity of the regular file open at descriptor, in resolvePathIdentity's form; blank when
 * it cannot be read or is no regular file.
 */
fun resolveFileDescriptorIdentity(descriptor: FileDescriptor): String = try {
    val stat = Os.fstat(descriptor)
    // The key is written as java.nio writes a file key, so it equals the path identity's.
    if (!OsConstants.S_ISREG(stat.st_mode)) "" else
        "stat:(dev=${java.lang.Long.toHexString(stat.st_dev)},ino=${stat.st_ino}):${stat.st_size}:" +
            "${stat.st_mtim.tv_sec * 1_000L + stat.st_mtim.tv_nsec / 1_000_000L}"
} catch (failure: ErrnoException) {
    ""
}

/** True only when a stored identity exists and the open descriptor's identity is the same. */
fun fileDescriptorIdentityMatches(expected: String?, actual: String?): Boolean = fileIdentityMatches(expected, actual)

/** A file identity without its size and time: the file object, which a rename and a write keep. */
private fun fileObjectKey(identity: String?): String? =
    identity?.takeIf { it.startsWith("stat:") && it.split(':').size >= 4 }?.substringBeforeLast(':')?.substringBeforeLast(':')

/** True when both are file identities of one file object, whatever its name, size or time now. */
fun sameFileObjectAcrossRename(expected: String?, actual: String?): Boolean =
    fileObjectKey(expected)?.let { it == fileObjectKey(actual) } ?: false

/** True when an identity names its file object (device and inode), which an open descriptor can prove. */
fun deletionClaimIdentityHasPinnedDescriptorAuthority(identity: String): Boolean = fileObjectKey(identity) != null

/** A read handed from path to descriptor holds when the path before, the descriptor and the path after have the expected identity. */
fun verifiedFileReadHandoffMatchesExpected(
    expectedIdentity: String,
    preDescriptorIdentity: String?,
    descriptorIdentity: String?,
    postDescriptorIdentity: String?,
): Boolean = fileIdentityMatches(expectedIdentity, preDescriptorIdentity) &&
    fileDescriptorIdentityMatches(expectedIdentity, descriptorIdentity) &&
    fileIdentityMatches(expectedIdentity, postDescriptorIdentity)

/**
 * The document identity that the MediaStore or SAF object at sourceUri has now, read with fstat
 * from a descriptor opened on it and named with recordedIdentity's id; null when it is gone or is
 * a FILE recording, which has no provider identity.
 */
internal fun resolveProviderRecordingIdentity(
    context: Context,
    storageType: RecordingStorageType,
    sourceUri: Uri,
    recordedIdentity: String,
    signal: CancellationSignal? = null,
): String? {
    if (storageType == RecordingStorageType.FILE) return null
    val id = PcmNormalizer.parseDocumentNativeIdentity(recordedIdentity)?.id ?: sourceUri.toString()
    val descriptor = try {
        context.contentResolver.openFileDescriptor(sourceUri, "r", signal)
    } catch (missing: FileNotFoundException) {
        null
    } ?: return null
    return descriptor.use {
        PcmNormalizer.documentNativeIdentity(id, it.fileDescriptor)?.let(PcmNormalizer::encodeDocumentNativeIdentity)
    }
}

/** Document identities match when every field agrees; two absent ones (passed as "") agree too. */
fun providerRecordingIdentityMatches(expectedIdentity: String, actualIdentity: String?): Boolean =
    expectedIdentity == actualIdentity

/** True while the recording's object, at its path or in its provider, still has the catalogued identity. */
internal fun recordingContentIdentityMatches(
    context: Context,
    recording: RecordingEntity,
    signal: CancellationSignal? = null,
): Boolean = if (recording.storageType == RecordingStorageType.FILE) {
    recordingFileIdentityMatches(recording)
} else {
    providerRecordingIdentityMatches(
        recording.fileIdentity,
        resolveProviderRecordingIdentity(context, recording.storageType, Uri.parse(recording.id), recording.fileIdentity, signal),
    )
}

/** True when target, queued for deletion, is this recording: the same object under the same identity. */
internal fun RecordingEntity.matchesDeletedRecording(target: RecordingDeletionConsentTarget): Boolean =
    id == target.recording.id && storageType == target.recording.storageType && fileIdentity == target.recording.fileIdentity
