/*
 * Confirms, as a no-argument predicate, that an open file stream and the file at the recording's
 * path both match the stored identity.
 */
package app.garravan.reverb

import java.io.File
import java.io.FileInputStream

/**
 * Checks that both the open descriptor and the recording's file path match the stored identity.
 */
private class RecordingPathIdentityCheck(
    private val entity: RecordingEntity,
    private val stream: FileInputStream
) : () -> Boolean {
    override fun invoke(): Boolean {
        val expected = entity.fileIdentity
        val descriptor = resolveFileDescriptorIdentity(stream.fd)
        // The entity id is used directly as the file path.
        val path = resolvePathIdentity(File(entity.id), PathIdentityKind.FILE)
        // Both checks compare against the same stored identity, and a mismatch in either returns
        // false.
        return fileDescriptorIdentityMatches(expected, descriptor) &&
            fileIdentityMatches(expected, path)
    }
}
