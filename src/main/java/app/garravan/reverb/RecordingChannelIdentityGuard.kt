/*
 * Reads a catalogued recording through a FileChannel only while its object is still the one the
 * catalog holds: the identity is checked once the object is open, and the block gets a check it
 * can repeat later. Failures to close the object go to the read cleanup (Propagate rethrows).
 * Also reads back the FLAC info of a just-written file.
 */
package app.garravan.reverb

import android.content.Context
import android.net.Uri
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

internal fun <T> withRecordingWavChannelIdentityGuard(
    context: Context,
    recording: RecordingEntity,
    readFailureCleanup: RecordingReadCleanup,
    block: (FileChannel, () -> Boolean) -> T,
): T {
    val sameIdentity = { fileIdentityMatches(recording.fileIdentity, RecordingRepository.currentIdentity(context, recording)) }
    val descriptor: Closeable? = if (recording.storageType == RecordingStorageType.FILE) null else
        context.contentResolver.openFileDescriptor(Uri.parse(recording.id), "r") ?: throw IOException("Recording is unavailable")
    val input = if (descriptor == null) FileInputStream(File(recording.id)) else
        FileInputStream((descriptor as android.os.ParcelFileDescriptor).fileDescriptor)
    var failure: Throwable? = null
    try {
        if (!sameIdentity()) throw IOException("Recording changed since it was catalogued")
        return block(input.channel, sameIdentity)
    } catch (error: Throwable) {
        failure = error
        throw error
    } finally {
        for (closeable in listOfNotNull(input, descriptor)) {
            try {
                closeable.close()
            } catch (closeError: Throwable) {
                if (failure != null && closeError !== failure) failure.addSuppressed(closeError)
                else @Suppress("UNCHECKED_CAST") (readFailureCleanup.onFailure as (Throwable) -> Unit)(closeError)
            }
        }
    }
}

internal fun <T> withRecordingWavChannelIdentityGuard(
    context: Context,
    recording: RecordingEntity,
    readFailureCleanup: RecordingReadCleanup,
    block: (FileChannel) -> T,
): T = withRecordingWavChannelIdentityGuard(context, recording, readFailureCleanup) { channel, _ -> block(channel) }

@JvmName("contextWithRecordingWavChannelIdentityGuard")
internal fun <T> Context.withRecordingWavChannelIdentityGuard(
    recording: RecordingEntity,
    readFailureCleanup: RecordingReadCleanup,
    block: (FileChannel) -> T,
): T = withRecordingWavChannelIdentityGuard(this, recording, readFailureCleanup, block)

/** The written file must still start with the metadata header written, and decode to its checksum. */
internal fun readFlacInfoChannel(channel: FileChannel, header: ByteArray, interrupted: () -> Unit): FlacInfo {
    val stored = ByteBuffer.allocate(header.size)
    while (stored.hasRemaining() && channel.read(stored, stored.position().toLong()) >= 0) interrupted()
    if (!stored.array().contentEquals(header)) throw InvalidFlacException("FLAC metadata differs from the header written")
    return channel.verifyFlacPcm(null, interrupted)
}
