package app.garravan.reverb

/**
 * The storage codes are what gets stored, so existing values must not be renumbered.
 */
enum class RecordingStorageType(val storageCode: Int) {
    // A plain file whose path is the recording id; declared first because callers switch on
    // ordinal 0 for it.
    FILE(2),
    MEDIA_STORE(0),
    SAF_TREE(1);

    companion object {
        fun fromStorageCode(code: Int): RecordingStorageType? =
            entries.firstOrNull { it.storageCode == code }

        /**
         * Matches constant names exactly; null or unknown names give null.
         */
        fun fromLegacyName(name: String?): RecordingStorageType? =
            entries.firstOrNull { it.name == name }
    }
}
