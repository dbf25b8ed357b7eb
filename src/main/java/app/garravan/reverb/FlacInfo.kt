/*
 * Carries FLAC stream parameters and derives the 16-bit PCM layout that its decoded audio uses.
 */
package app.garravan.reverb

data class FlacInfo(
    val sampleRate: Int,
    val channelCount: Int,
    val bitsPerSample: Int,
    val frameCount: Long,
    val md5: ByteArray,
    val headerBytes: Int,
    val compressionLevel: Int?,
) {
    /**
     * Ignores bitsPerSample, so 1000 stereo frames always give 4000 bytes.
     */
    val pcmLayout: WavPcmLayout
        get() = WavPcmLayout(
            sampleRate,
            channelCount,
            PcmSampleFormat.PCM_16,
            0L,
            frameCount * channelCount * 2L,
        )
}
