/*
 * Adapts a ByteArrayOutputStream to the chunk store consumer, appending each chunk whole and
 * reporting its full length.
 */
package app.garravan.reverb

import java.io.ByteArrayOutputStream

internal class StreamConsumer(
    private val output: ByteArrayOutputStream,
) : PersistentAudioChunkStore.Consumer {
    override fun consume(bytes: ByteArray, offset: Int, length: Int): Int {
        output.write(bytes, offset, length)
        return length
    }
}
