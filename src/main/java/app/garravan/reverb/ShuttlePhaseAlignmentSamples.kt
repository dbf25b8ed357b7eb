/*
 * Exposes a PCM byte buffer as float samples per frame and channel, for a window that starts at a
 * shared, mutable frame offset.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref

private class ShuttlePhaseAlignmentSamples(
    private val step: Float,
    private val frameCount: Int,
    private val pcm: ByteArray,
    private val startOffset: Ref.IntRef,
    private val encoding: Int,
) : PcmFrameSamples {
    override fun sample(frame: Int, channel: Int): Float {
        // A negative step mirrors the index, so with frameCount 4, frame 0 reads local frame 3.
        val localFrame = if (step >= 0f) frame else frameCount - 1 - frame
        // The offset is read on every call, so its owner can move the window.
        val absoluteFrame = startOffset.element + localFrame
        return alignedShuttleStartFrameRead(
            encoding,
            pcm,
            absoluteFrame,
            channel,
        ).toFloat()
    }
}
