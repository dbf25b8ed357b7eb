/*
 * Opens a catalogued recording as a FileChannel, confirms it still matches its stored identity,
 * and exposes its PCM layout from a FLAC decoder or a WAV header. The open function picks a path
 * stream or a content-resolver descriptor, and keeps the identity check as a lambda callers can
 * rerun. close is idempotent: it releases the decoder, then the stream, and throws the first
 * failure.
 */
package app.garravan.reverb

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.channels.FileChannel

class RecordingPcm16Reader(
    val channel: FileChannel,
    val validateRead: () -> Boolean,
    private val closeAction: () -> Unit,
    val layout: WavPcmLayout,
    val flac: FlacPcmDecoder?
) : Closeable {
    /**
     * Set before any release, so a second close does nothing even after the first one threw.
     */
    var closed = false
        private set

    override fun close() {
        if (closed) return
        closed = true
        var failure: Throwable? = null
        try {
            flac?.close()
        } catch (error: Throwable) {
            failure = error
        }
        try {
            closeAction()
        } catch (error: Throwable) {
            // A stream-close error is suppressed into an earlier decoder error, unless it is the
            // same object; otherwise it becomes the failure.
            failure = failure?.also { existing -> if (error !== existing) existing.addSuppressed(error) } ?: error
        }
        failure?.let { throw it }
    }

    companion object {
        /**
         * Opens a catalogued recording for PCM reads: a FILE recording through its path, any other
         * through its content URI. The identity is checked once open and again on every read. A
         * FLAC stream gets a decoder, anything else must be a readable WAV.
         */
        fun open(context: Context, recording: RecordingEntity, cleanup: RecordingReadCleanup): RecordingPcm16Reader {
            val channel: FileChannel
            val validate: () -> Boolean
            val closeAction: () -> Unit
            if (recording.storageType == RecordingStorageType.FILE) {
                val input = FileInputStream(File(recording.id))
                channel = input.channel
                validate = { input.currentRecordingFile(recording) }
                closeAction = input.closeAction()
            } else {
                val descriptor = context.contentResolver.openFileDescriptor(Uri.parse(recording.id), "r")
                    ?: throw IOException("Recording is unavailable")
                val input = ParcelFileDescriptor.AutoCloseInputStream(descriptor)
                channel = input.channel
                validate = { input.currentRecordingGeneration(context, recording) }
                closeAction = input.closeAction()
            }
            try {
                // Checked before any header bytes are read.
                if (!validate()) throw IOException("Recording changed since it was catalogued")
                val flac = if (channel.channelHasFlac()) FlacPcmDecoder(channel, cleanup) else null
                // If there is no decoder, or its info or layout is null, the layout comes from the
                // WAV header.
                val layout = flac?.info?.pcmLayout ?: channel.readWavPcmLayout()
                return RecordingPcm16Reader(channel, validate, closeAction, layout, flac)
            } catch (error: Throwable) {
                try {
                    // Releases the stream on any failure, keeping a distinct close error as
                    // suppressed on the original.
                    closeAction()
                } catch (closeError: Throwable) {
                    if (closeError !== error) error.addSuppressed(closeError)
                }
                throw error
            }
        }
    }
}
