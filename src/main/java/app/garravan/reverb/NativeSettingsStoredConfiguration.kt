package app.garravan.reverb

import android.net.Uri

/** Native-route settings as loaded from storage. */
internal data class NativeSettingsStoredConfiguration(
    val format: ExportFormat,
    val themeMode: AppThemeMode,
    val retention: RetentionConfiguration,
    val sampleFormat: PcmSampleFormat,
    val route: InputRouteMode,
    val source: AudioSourceMode,
    val channelMode: ChannelMode,
    val sampleRate: Int,
    val exportTreeUri: Uri?,
    val wakeLockEnabled: Boolean,
    val flacCompression: Int,
    val quickSaveEnabled: Boolean,
    val quickSaveSeconds: Int,
    val silence: SilenceGatePreferenceSnapshot,
    val silenceHistogram: String?,
    val malformedSilence: DurablePreferenceValueSnapshot?,
    val autoStartAfterRestart: Boolean,
)
