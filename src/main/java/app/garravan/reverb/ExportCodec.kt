/*
 * The sample codec inside a saved recording. Only linear 16-bit PCM is written; the preferences
 * store its code 1.
 */
package app.garravan.reverb

enum class ExportCodec(val storageCode: Int) {
    PCM_16(1);

    companion object {
        @JvmStatic
        fun fromStorageCode(code: Int): ExportCodec? = entries.firstOrNull { it.storageCode == code }
    }
}
