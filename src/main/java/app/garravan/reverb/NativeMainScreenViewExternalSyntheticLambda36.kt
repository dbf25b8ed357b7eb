/*
 * Runs one of four actions on the held target, chosen by the selector byte. Selector 0 opens the
 * about dialog on a screen that is not closed. Selector 1 reads every stored recorder setting from
 * a Context into one NativeSettingsStoredConfiguration. Selector 2 reports whether the permission
 * message's accessibility node is present. Any other value retries the library status view. Only
 * selectors 1 and 2 return a value; the rest return Unit.
 */
package app.garravan.reverb

import android.content.Context
import android.net.Uri
import app.garravan.reverb.RecorderPreferences.getConfiguredAudioSourceMode
import app.garravan.reverb.RecorderPreferences.getConfiguredChannelMode
import app.garravan.reverb.RecorderPreferences.getConfiguredFlacCompression
import app.garravan.reverb.RecorderPreferences.getConfiguredInputRouteMode
import app.garravan.reverb.RecorderPreferences.getConfiguredOutputFormat
import app.garravan.reverb.RecorderPreferences.getConfiguredPcmSampleFormat
import app.garravan.reverb.RecorderPreferences.getConfiguredSampleRate
import app.garravan.reverb.RecorderPreferences.getConfiguredThemeMode
import app.garravan.reverb.RecorderPreferences.getRecorderPreferences
import garravan.ui.reverb.home.PermissionContent
import app.garravan.reverb.nativeui.ReverbLibraryStatusView

class NativeMainScreenViewExternalSyntheticLambda36(
    val t: Any,
    val id: Byte,
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        when (id.toInt()) {
            0 -> {
                val screen = t as NativeMainScreenView
                // A closed screen ignores the request, so nothing changes and no render is
                // requested after close.
                if (!screen.closed) {
                    screen.navigation.showAboutDialog = true
                    screen.requestRender()
                }
            }
            1 -> {
                // The target must be a StateSlots whose impl is a Context; any other impl throws
                // ClassCastException before any setting is read.
                val context = (t as StateSlots).impl as Context
                val outputFormat = getConfiguredOutputFormat(context)
                val themeMode = getConfiguredThemeMode(context)
                val retentionConfiguration = retentionConfigurationForRead(context)
                val pcmSampleFormat = getConfiguredPcmSampleFormat(context)
                val inputRouteMode = getConfiguredInputRouteMode(context)
                val audioSourceMode = getConfiguredAudioSourceMode(context)
                val channelMode = getConfiguredChannelMode(context)
                val sampleRate = getConfiguredSampleRate(context)
                // Stored values of an unexpected type are treated as absent.
                val exportPreferences = getRecorderPreferences(context)
                val exportDirectory = try {
                    exportPreferences.getString("EXPORT_DIRECTORY_URI", null)
                } catch (_: ClassCastException) {
                    null
                }
                // A missing directory skips both canonicalizing and parsing, so exportDirectoryUri
                // ends up null rather than holding an empty Uri.
                val exportDirectoryUri = exportDirectory
                    ?.let { canonicalDocumentTreeId(it) }
                    ?.let { Uri.parse(it) }
                val wakeLockPreferences = getRecorderPreferences(context)
                // Falls back to false both when the key is absent and when it holds a non-boolean
                // value.
                val wakeLockEnabled = try {
                    wakeLockPreferences.getBoolean("WAKE_LOCK_ENABLED", false)
                } catch (_: ClassCastException) {
                    false
                }
                val flacCompression = getConfiguredFlacCompression(context)
                val quickSaveEnabled = RecorderPreferences.isQuickSaveEnabled(context)
                val quickSaveSeconds = RecorderPreferences.quickSaveSeconds(context)
                // A stored gate that does not decode is reported with its raw value, and the
                // default gate is shown instead.
                var malformedSilence: DurablePreferenceValueSnapshot? = null
                val silenceGate = try {
                    SilenceGatePreferences.read(context)
                } catch (_: IllegalArgumentException) {
                    // Only IllegalArgumentException is caught here; any other failure from
                    // SilenceGatePreferences.read propagates out of invoke.
                    malformedSilence = getRecorderPreferences(context).all.durablePreferenceValueSnapshot(PrefKey.SILENCE_GATE)
                    SilenceGatePreferenceSnapshot(null, SilenceGateConfig())
                }
                val histogramPreferences = getRecorderPreferences(context)
                val storedHistogram = try {
                    histogramPreferences.getString("SILENCE_CALIBRATION_HISTOGRAM", null)
                } catch (_: ClassCastException) {
                    null
                }
                // Only keep a histogram that can be decoded.
                val silenceCalibrationHistogram =
                    if (decodeSilenceCalibrationHistogram(storedHistogram) != null) storedHistogram else null
                // The arguments are positional, so their order must match the
                // NativeSettingsStoredConfiguration constructor exactly; the auto-start flag is
                // read last through safeBoolean, with false as the default.
                return NativeSettingsStoredConfiguration(
                    outputFormat,
                    themeMode,
                    retentionConfiguration,
                    pcmSampleFormat,
                    inputRouteMode,
                    audioSourceMode,
                    channelMode,
                    sampleRate,
                    exportDirectoryUri,
                    wakeLockEnabled,
                    flacCompression,
                    quickSaveEnabled,
                    quickSaveSeconds,
                    silenceGate,
                    silenceCalibrationHistogram,
                    malformedSilence,
                    getRecorderPreferences(context).safeBoolean(PrefKey.AUTO_START_AFTER_RESTART, false),
                )
            }
            2 -> {
                val content = t as PermissionContent
                // Asks the host for the message's source node, passing 0f as the second argument,
                // and returns its present flag.
                return content.host.sourceNode(content.message, 0f).present
            }
            else -> {
                val view = t as ReverbLibraryStatusView
                // Every selector other than 0, 1 or 2 ends up here, so an unexpected value retries
                // the status view, provided the target is a ReverbLibraryStatusView.
                view.retry()
            }
        }
        return kotlin.Unit
    }
}
