/*
 * Two untyped slots, impl and recreatorProvider, whose meaning is fixed by the code that fills
 * them, and every reader casts a slot back to the type its filler stored. Built with kind 17 it
 * is the settings persistence holder: the Context in impl and the owner's reader of the bound
 * ReverbService in recreatorProvider; the settings commit and the incident history read their Context
 * from impl. Built with kind 18 it tracks the open notification-duration interactions: their
 * tokens in impl and whether any is open in recreatorProvider, read as pending. The flag
 * isAllowingSavingState is on from a lifecycle's START until its STOP.
 */
package app.garravan.reverb

import android.content.Context
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import garravan.ui.runtime.ValueState
import garravan.ui.runtime.mutableStateOf

@Suppress("UNCHECKED_CAST")
class StateSlots() {
    @JvmField var impl: Any? = null
    @JvmField var recreatorProvider: Any? = null
    @JvmField var isAllowingSavingState = false

    constructor(kind: Byte) : this() {
        if (kind.toInt() == 18) {
            impl = LinkedHashSet<Any>()
            recreatorProvider = mutableStateOf(false)
        }
    }

    constructor(context: Context, readService: () -> ReverbService?, kind: Byte) : this() {
        impl = context
        recreatorProvider = readService
    }

    /** Kind 17: the stored settings, read fresh on each call. */
    internal fun load(): NativeSettingsStoredConfiguration =
        NativeMainScreenViewExternalSyntheticLambda36(this, 1).invoke() as NativeSettingsStoredConfiguration

    /**
     * Kind 17: stages every submitted setting on one editor and commits it through
     * PersistRetentionBlock. The silence gate is written only when it changed, and auto-start only
     * when it differs from previous. Returns null after a refused or failed save, whose error is
     * posted.
     */
    suspend fun persist(
        previous: SettingsSnapshot,
        submission: SettingsDraftController.Submission,
        malformedSilence: DurablePreferenceValueSnapshot?,
    ): SettingsCommit? {
        val context = impl as Context
        val snapshot = submission.snapshot
        val format = requireNotNull(snapshot.format)
        val channelMode = requireNotNull(snapshot.channelMode)
        val retention = RetentionConfiguration(
            snapshot.retentionMode,
            snapshot.oneShotRetentionTime.toLong(),
            snapshot.oneShotRetentionSizeBytes,
            snapshot.loopingRetentionTime.toLong(),
            snapshot.loopingRetentionSizeBytes,
        )
        // A changed capture stream or a larger one-shot limit makes the cached "one-shot full" flag stale.
        val invalidateOneShotFull = previous.retentionMode != snapshot.retentionMode ||
            previous.sampleRate != snapshot.sampleRate || previous.channelMode != channelMode ||
            previous.sampleFormat != snapshot.sampleFormat ||
            if (snapshot.retentionMode == RetentionMode.SIZE) {
                snapshot.oneShotRetentionSizeBytes > previous.oneShotRetentionSizeBytes
            } else {
                snapshot.oneShotRetentionTime > previous.oneShotRetentionTime
            }
        val writeSilence = snapshot.silenceGate != previous.silenceGate || malformedSilence != null
        val preferences = RecorderPreferences.getRecorderPreferences(context)
        val editor = preferences.edit().putRetention(retention)
            .putInt(PrefKey.OUTPUT_CODEC, 1)
            .putInt(PrefKey.FLAC_COMPRESSION_LEVEL, snapshot.flacCompression)
            .putBoolean(PrefKey.QUICK_SAVE_ENABLED, snapshot.quickSaveEnabled)
            .putInt(PrefKey.QUICK_SAVE_SECONDS, snapshot.quickSaveSeconds)
            .putString("SILENCE_CALIBRATION_HISTOGRAM", snapshot.silenceHistogram)
            .putInt(PrefKey.PCM_SAMPLE_FORMAT, snapshot.sampleFormat.storageCode)
            .putInt(PrefKey.AUDIO_SOURCE, requireNotNull(snapshot.source).storageCode)
            .putInt(PrefKey.CHANNEL_MODE, channelMode.storageCode)
            .putInt(PrefKey.INPUT_ROUTE, if (requireNotNull(snapshot.route).storageCode) 1 else 0)
            .putInt(PrefKey.SAMPLE_RATE, snapshot.sampleRate)
            .putBoolean(PrefKey.WAKE_LOCK_ENABLED, snapshot.wakeLockEnabled)
            .putInt(PrefKey.THEME_MODE, snapshot.themeMode.storageCode)
        if (writeSilence) editor.putString(PrefKey.SILENCE_GATE, snapshot.silenceGate)
        // A null directory removes the stored key instead of writing an empty value.
        snapshot.exportDirectoryUri?.let { editor.putString(PrefKey.EXPORT_DIRECTORY_URI, it) }
            ?: editor.remove(PrefKey.EXPORT_DIRECTORY_URI)
        val committedAutoStart = BooleanRef()
        val committedFormat = ObjectRef<ExportFormat?>()
        val committed = runDurableUiBooleanAttempt {
            PersistRetentionBlock(
                this, null, preferences, committedAutoStart,
                snapshot.autoStartAfterRestart != previous.autoStartAfterRestart,
                snapshot, editor, submission, malformedSilence, retention, invalidateOneShotFull, previous,
                format, snapshot.sampleRate, channelMode, snapshot.sampleFormat, committedFormat, writeSilence,
            )() as Boolean
        }
        if (!committed) {
            AppFeedbackCenter.post(context.getString(R.string.recorder_state_persist_failed), FeedbackTone.ERROR)
            return null
        }
        return SettingsCommit(committedFormat.element ?: format, committedAutoStart.element)
    }

    /** Kind 18: true while any interaction token is open. */
    val pending: Boolean get() = (recreatorProvider as ValueState<Boolean>).value

    /** Kind 18: closes one interaction; pending stays true while others remain open. */
    fun end(token: Any) {
        val tokens = impl as MutableSet<Any>
        tokens.remove(token)
        (recreatorProvider as ValueState<Boolean>).value = tokens.isNotEmpty()
    }
}
