/*
 * The container a saved recording is written in. The ordinal order WAV, FLAC is relied on by
 * RecordingAudioWriterKt; storageCode is what the preferences store.
 */
package app.garravan.reverb

enum class ExportFormat(val storageCode: Int, val extension: String, val outputMimeType: String) {
    WAV(0, "wav", "audio/wav"),
    FLAC(1, "flac", "audio/flac");

    companion object {
        @JvmStatic
        fun fromStorageCode(code: Int): ExportFormat? = entries.firstOrNull { it.storageCode == code }
    }
}
