/*
 * The platform audio source the recorder opens (MediaRecorder.AudioSource). storageCode is what
 * the preferences store. eligibleModes lists the sources this platform level offers, in the order
 * the settings show them.
 */
package app.garravan.reverb

import android.media.MediaRecorder
import android.os.Build

enum class AudioSourceMode(val storageCode: Int, val audioSource: Int, val labelRes: Int, val minSdk: Int) {
    MIC(0, MediaRecorder.AudioSource.MIC, R.string.audio_source_mic, 1),
    CAMCORDER(1, MediaRecorder.AudioSource.CAMCORDER, R.string.audio_source_camcorder, 1),
    VOICE_RECOGNITION(2, MediaRecorder.AudioSource.VOICE_RECOGNITION, R.string.audio_source_voice_recognition, 1),
    UNPROCESSED(3, MediaRecorder.AudioSource.UNPROCESSED, R.string.audio_source_unprocessed, Build.VERSION_CODES.N);

    companion object {
        @JvmStatic
        val eligibleModes: List<AudioSourceMode>
            get() = entries.filter { Build.VERSION.SDK_INT >= it.minSdk }
    }
}
