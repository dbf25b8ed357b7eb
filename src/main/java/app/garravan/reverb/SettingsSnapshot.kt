/*
 * Every value the Settings panel edits, as one comparable snapshot: the stored baseline, the
 * draft being edited and what a save writes are all SettingsSnapshots. Nullable choices are
 * unset until the stored configuration is read.
 */
package app.garravan.reverb

data class SettingsSnapshot(
    val themeMode: AppThemeMode,
    val retentionMode: RetentionMode,
    val oneShotRetentionTime: Int,
    val oneShotRetentionSizeBytes: Long,
    val loopingRetentionTime: Int,
    val loopingRetentionSizeBytes: Long,
    val format: ExportFormat?,
    val codec: ExportCodec?,
    val sampleFormat: PcmSampleFormat,
    val source: AudioSourceMode?,
    val channelMode: ChannelMode?,
    val route: InputRouteMode?,
    val sampleRate: Int,
    val exportDirectoryUri: String?,
    val flacCompression: Int,
    val quickSaveEnabled: Boolean,
    val quickSaveSeconds: Int,
    val silenceGate: String,
    val silenceHistogram: String?,
    val autoStartAfterRestart: Boolean,
    val wakeLockEnabled: Boolean = false,
)
