/*
 * Progress of one buffer clear as shown on Home: the operation and the buffer it empties, its
 * phase, and how many bytes and chunks of the total are still to go. A clear that failed carries
 * the message to show instead.
 */
package app.garravan.reverb

data class BufferClearStatus(
    @JvmField val operationId: Long,
    @JvmField val bufferSlot: ReverbService.BufferSlot? = null,
    @JvmField val phase: BufferClearPhase = BufferClearPhase.STARTING,
    @JvmField val totalBytes: Long = 0L,
    @JvmField val remainingBytes: Long = 0L,
    @JvmField val totalChunks: Int = 0,
    @JvmField val remainingChunks: Int = 0,
    @JvmField val message: String? = null,
    @JvmField val cancellationRequested: Boolean = false,
)
