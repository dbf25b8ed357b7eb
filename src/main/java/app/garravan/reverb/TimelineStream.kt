/*
 * Exposes a leased chunk-store range as a preview PCM stream at a fixed 24,000 Hz, with the
 * channel count taken from the range.
 */
package app.garravan.reverb

internal class TimelineStream(
    private val child: PersistentAudioChunkStore.RangeLease,
    override val startSeconds: Double,
    override val endSeconds: Double,
    private val snapshot: ReverbService.TimelineSnapshot
) : TimelineAudioPreviewController.PreviewPcmStream {
    override val channelCount = child.maximumChannelCount()
    override val sampleRate = 24_000

    /**
     * Hands the range back through the snapshot on a best-effort basis instead of closing it
     * directly.
     */
    override fun close() {
        snapshot.releaseChildRangeBestEffort(child)
    }

    /**
     * Reads in buffers of 1200 frames, which is 50 ms at 24,000 Hz, and divides the returned byte
     * count by the frame size to give a frame count.
     */
    override fun read(
        callback: TimelineAudioPreviewController.ChunkCallback
    ) = child.readNormalized(
        sampleRate,
        channelCount,
        pcm16FrameBytes(channelCount) * 1200,
        callback
    ).sampleBytes / pcm16FrameBytes(channelCount)
}
