/*
 * Stages the output format on the shared editor and commits every staged setting with a single
 * editor.commit(). It returns false when the format is unusable. If the submitted format equals
 * the previous one (a null previous counts as WAV), the stored configured format is used instead.
 * For example, submitting WAV over a null previous keeps whatever format is currently configured.
 */
package app.garravan.reverb

import android.content.Context
import android.content.SharedPreferences
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

internal class PersistPreferenceAction(
        val snapshot: SettingsSnapshot,
        val format: ExportFormat,
        val sampleRate: Int,
        val mode: ChannelMode,
        val sampleFormat: PcmSampleFormat,
        val registry: StateSlots,
        val committedOutputFormat: ObjectRef<ExportFormat?>,
        val editor: SharedPreferences.Editor,
        val writeAutoStart: Boolean,
        val committedAutoStart: BooleanRef,
        val autoStartWritten: BooleanRef
) {
    operator fun invoke(): Boolean {
        val previousFormat = snapshot.format ?: ExportFormat.WAV
        val context = registry.impl as Context
        var requestedOutputFormat = format
        if (requestedOutputFormat == previousFormat) {
            requestedOutputFormat = RecorderPreferences.getConfiguredOutputFormat(context)
        }
        // && binds tighter than ||. FLAC therefore needs PCM_16 samples, and every format must
        // also pass the codec check for this rate and channel mode.
        if (requestedOutputFormat == ExportFormat.FLAC && sampleFormat != PcmSampleFormat.PCM_16
                || !RecorderPreferences.isCodecSupported(requestedOutputFormat, ExportCodec.PCM_16, sampleRate, mode)) {
            return false
        }
        committedOutputFormat.element = requestedOutputFormat
        editor.putInt(PrefKey.OUTPUT_FORMAT, requestedOutputFormat.storageCode.toInt())
        if (writeAutoStart && committedAutoStart.element) {
            // Enabling auto-start without overlay access throws before the commit, and the caller
            // turns that into a rollback.
            if (!overlayAvailable(context)) {
                throw IllegalStateException(context.getString(R.string.auto_start_permission_missing))
            }
        }
        if (writeAutoStart) {
            // Set just before the commit, so the rollback knows the auto-start key may now hold
            // the new value.
            autoStartWritten.element = true
        }
        return editor.commit()
    }
}
