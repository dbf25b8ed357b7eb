/*
 * Holds a settings snapshot together with the four retention text fields as typed, and flattens
 * both into one positional list of plain values.
 */
package app.garravan.reverb

data class SettingsUiDraft(
    val snapshot: SettingsSnapshot,
    val oneShotTimeText: String,
    val oneShotSizeText: String,
    val loopingTimeText: String,
    val loopingSizeText: String,
) {
    /**
     * The order is fixed, so any reader must index by position after the leading constant 3.
     * Absent nullable enums become -1, Boolean storage codes become 1 or 0, the codec becomes only
     * 1 if set or -1 if not, null strings become empty, and a null state becomes "". For example,
     * a null format and a null route put -1 at indexes 7 and 12.
     */
    fun save(state: Boolean?): List<Any?> =
        listOf(
            3,
            snapshot.themeMode.storageCode.toInt(),
            if (snapshot.retentionMode.storageCode) 1 else 0,
            snapshot.oneShotRetentionTime,
            snapshot.oneShotRetentionSizeBytes,
            snapshot.loopingRetentionTime,
            snapshot.loopingRetentionSizeBytes,
            snapshot.format?.storageCode?.toInt() ?: -1,
            if (snapshot.codec != null) 1 else -1,
            snapshot.sampleFormat.storageCode.toInt(),
            snapshot.source?.storageCode?.toInt() ?: -1,
            snapshot.channelMode?.storageCode?.toInt() ?: -1,
            snapshot.route?.let { if (it.storageCode) 1 else 0 } ?: -1,
            snapshot.sampleRate,
            snapshot.exportDirectoryUri.orEmpty(),
            false,
            snapshot.flacCompression,
            snapshot.quickSaveEnabled,
            snapshot.quickSaveSeconds,
            snapshot.silenceGate,
            oneShotTimeText,
            oneShotSizeText,
            loopingTimeText,
            loopingSizeText,
            snapshot.silenceHistogram.orEmpty(),
            state ?: "",
        )
}
