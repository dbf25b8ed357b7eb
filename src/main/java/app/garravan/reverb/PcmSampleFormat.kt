/*
 * The PCM sample encodings a buffer can be captured in. storageCode is what the preferences and
 * the settings draft store, so existing values must not be renumbered; encoding is the
 * AudioFormat constant the recorder is opened with.
 */
package app.garravan.reverb

import android.media.AudioFormat

enum class PcmSampleFormat(
    val storageCode: Int,
    val bytesPerSample: Int,
    val encoding: Int,
    val labelRes: Int,
) {
    PCM_8(0, 1, AudioFormat.ENCODING_PCM_8BIT, R.string.sample_format_pcm_8),
    PCM_16(1, 2, AudioFormat.ENCODING_PCM_16BIT, R.string.sample_format_pcm_16),
    PCM_FLOAT(2, 4, AudioFormat.ENCODING_PCM_FLOAT, R.string.sample_format_pcm_float);

    val bitsPerSample: Int get() = bytesPerSample * 8

    companion object {
        @JvmStatic
        fun fromStorageCode(code: Int): PcmSampleFormat? = entries.firstOrNull { it.storageCode == code }
    }
}
