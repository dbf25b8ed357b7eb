/*
 * Where FILE recordings are kept, and the identity that tells whether a path still names the
 * object that was catalogued. An identity is "<kind>:<file key>" with, for files, the size and
 * modification time appended; the file key (device and inode) survives a rename, the size and
 * time change when the content is rewritten. A path that is missing, or is not of the expected
 * kind, has no identity.
 */
package app.garravan.reverb

import android.content.Context
import java.io.File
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
            "file:$key:${attributes.size()}:${attributes.lastModifiedTime().toMillis()}"
        PathIdentityKind.DIRECTORY -> if (!attributes.isDirectory) null else "directory:$key"
    }
}

/** True only when a stored identity exists and the observed one is the same. */
fun fileIdentityMatches(expected: String?, actual: String?): Boolean =
    !expected.isNullOrBlank() && expected == actual
