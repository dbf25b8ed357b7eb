package app.garravan.reverb

import java.io.Closeable
import java.nio.channels.FileChannel

/**
 * Owns the channel's source through closeAction; close releases the decoder first, then that
 * source, and is idempotent.
 */
class RecordingPcm16Reader(
    val channel: FileChannel,
    val validateRead: () -> Boolean,
    private val closeAction: () -> Unit,
    val layout: WavPcmLayout,
    val flac: FlacPcmDecoder?
) : Closeable {
    var closed = false
        private set

    override fun close() {
        // Repeated close calls return without touching the decoder or source again.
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
            // The first failure wins; a later distinct one is attached as suppressed so neither is
            // lost.
            failure = failure?.also { existing -> if (error !== existing) existing.addSuppressed(error) } ?: error
        }
        failure?.let { throw it }
    }
}
