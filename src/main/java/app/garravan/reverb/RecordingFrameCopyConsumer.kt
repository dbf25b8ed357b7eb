/*
 * Adapts a recording copy callback into one function that hashes each chunk and then passes it on
 * for frame processing.
 */
package app.garravan.reverb

import java.security.MessageDigest
import kotlin.jvm.internal.Ref

/** Feeds each copied PCM chunk to the optional digest, then to the frame consumer. */
class RecordingFrameCopyConsumer(
    private val digest: MessageDigest?,
    private val callback: () -> Unit,
    private val format: PcmSampleFormat,
    private val layout: WavPcmLayout,
    private val ref: Ref.ObjectRef<CalibratedMeterFrameComputer?>,
    private val writer: RecordingAudioWriter,
) : (ByteArray, Int, Int) -> Unit {
    override fun invoke(bytes: ByteArray, offset: Int, bytesCopied: Int) {
        // Only the copied range is hashed, and this happens before the frame call; a null digest
        // skips hashing.
        digest?.update(bytes, offset, bytesCopied)
        // The Ref holder itself is passed on, so the call sees whichever computer the holder
        // contains at that moment.
        consumeRecordingFrameCopy(
            callback = callback,
            format = format,
            layout = layout,
            frameComputer = ref,
            writer = writer,
            bytes = bytes,
            offset = offset,
            bytesCopied = bytesCopied,
        )
    }
}
