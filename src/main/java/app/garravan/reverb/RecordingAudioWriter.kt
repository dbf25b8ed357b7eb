/*
 * Sets the contract for writing recorded audio. Bytes go in through write, running totals for file
 * bytes and sample bytes are exposed, verify returns a StableOutputFingerprint, and close releases
 * the writer.
 */
package app.garravan.reverb

import android.content.Context
import java.io.Closeable

interface RecordingAudioWriter : Closeable {
    val totalFileBytesWritten: Long

    val totalSampleBytesWritten: Long

    fun write(data: ByteArray, offset: Int, length: Int)

    fun verify(context: Context, verificationWork: () -> Unit): StableOutputFingerprint

    /**
     * The default ignores cause and only closes the writer; implementations can override it.
     */
    fun abort(cause: Throwable) {
        close()
    }
}
