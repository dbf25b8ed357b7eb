/*
 * Loads the recorder's settings into one snapshot and writes an edited snapshot back as a single
 * guarded save. readStoredConfiguration reads every value under the retention persistence lock on
 * the IO dispatcher. It also keeps the silence gate's raw value as it stood, so persist can refuse
 * a save when the gate changed in between. persist stages all keys in one editor and commits them
 * under the retention, silence-gate and one-shot-full locks through commitWithRetentionRecovery
 * with rollback steps. On success it bumps the silence and theme revisions, then asks the running
 * service to pick up the change or applies it directly.
 */
package app.garravan.reverb

import android.content.Context
import android.net.Uri
import app.garravan.reverb.CommittedThemeStateKt.processCommittedTheme
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the context used for every preference read and write. readService is called again at each
 * use, so a service that appears or goes away during a save is seen; it may return null when there
 * is none.
 */
internal class NativeSettingsPersistence(
    internal val context: Context,
    private val readService: () -> ReverbService?
) {
    /**
     * Moves to the IO dispatcher and reads under the same retention persistence lock that persist
     * writes under, so the retention mode and limits form one consistent state. The silence gate
     * is read twice: once as the raw value to compare on save, and once inside the snapshot. The
     * histogram is read with a null default, and a missing export directory gives null.
     */
    suspend fun readStoredConfiguration(): SettingsPersistedConfiguration =
        withContext(Dispatchers.IO) {
            withRetentionPersistenceLock {
                SettingsPersistedConfiguration(
                    originalSilenceRaw = SilenceGatePreferences.read(context).raw,
                    snapshot = SettingsSnapshot(
                        retentionMode = retentionConfigurationForRead(context).mode,
                        oneShotRetentionTime = RecorderPreferences.currentOneShotRetentionSeconds(context),
                        oneShotRetentionSizeBytes = RecorderPreferences.currentOneShotRetentionSizeBytes(context),
                        loopingRetentionTime = RecorderPreferences.currentRetentionSeconds(context),
                        loopingRetentionSizeBytes = RecorderPreferences.currentRetentionSizeBytes(context),
                        format = RecorderPreferences.getConfiguredOutputFormat(context),
                        sampleFormat = RecorderPreferences.currentSampleFormat(context),
                        flacCompression = RecorderPreferences.currentFlacCompression(context),
                        source = RecorderPreferences.currentSource(context),
                        channelMode = RecorderPreferences.currentChannelMode(context),
                        route = RecorderPreferences.currentRoute(context),
                        sampleRate = RecorderPreferences.currentSampleRate(context),
                        quickSaveEnabled = RecorderPreferences.isQuickSaveEnabled(context),
                        quickSaveSeconds = RecorderPreferences.quickSaveSeconds(context),
                        themeMode = RecorderPreferences.getConfiguredThemeMode(context),
                        wakeLockEnabled = RecorderPreferences.isWakeLockEnabled(context),
                        silenceGate = SilenceGatePreferences.read(context).raw,
                        silenceHistogram =
                            RecorderPreferences.getRecorderPreferences(context)
                                .getString("SILENCE_CALIBRATION_HISTOGRAM", null),
                        exportDirectoryUri =
                            RecorderPreferences.currentExportDirectoryUri(context)
                                ?.toString()
                    )
                )
            }
        }

    /**
     * Returns the output format that was committed, or null after posting an error message when
     * the save did not go through. A null format, source, channel mode or route in the submission
     * fails at once with IllegalArgumentException, before anything is written. previous is
     * compared with the submission to decide which cached state must be reset.
     */
    suspend fun persist(
        previous: SettingsSnapshot,
        submission: SettingsDraftController.Submission
    ): ExportFormat? {
        val submittedSnapshot = submission.snapshot
        val submittedSilenceRaw = submission.originalSilenceRaw
        val format = requireNotNull(submittedSnapshot.format)
        val sampleFormat = submittedSnapshot.sampleFormat
        val sourceToWrite = requireNotNull(submittedSnapshot.source)
        val channelMode = requireNotNull(submittedSnapshot.channelMode)
        val routeToWrite = requireNotNull(submittedSnapshot.route)
        val retentionModeToWrite = submittedSnapshot.retentionMode
        val oneShotRetentionTimeToWrite = submittedSnapshot.oneShotRetentionTime
        val loopingRetentionTimeToWrite = submittedSnapshot.loopingRetentionTime
        val oneShotRetentionSizeBytesToWrite = submittedSnapshot.oneShotRetentionSizeBytes
        val loopingRetentionSizeBytesToWrite = submittedSnapshot.loopingRetentionSizeBytes
        val sampleRate = submittedSnapshot.sampleRate
        val themeModeToWrite = submittedSnapshot.themeMode
        // A null export directory stays null and later removes the stored key instead of writing a
        // value.
        val exportDirectoryUriToWrite =
            submittedSnapshot.exportDirectoryUri?.let(Uri::parse)
        // Mirrors the submitted retention values. It feeds the digest stored alongside them and
        // the recovery configuration written by the first step handed to
        // commitWithRetentionRecovery.
        val retentionConfiguration = RetentionConfiguration(
            mode = retentionModeToWrite,
            oneShotTimeSeconds = oneShotRetentionTimeToWrite.toLong(),
            oneShotSizeBytes = oneShotRetentionSizeBytesToWrite,
            loopingTimeSeconds = loopingRetentionTimeToWrite.toLong(),
            loopingSizeBytes = loopingRetentionSizeBytesToWrite
        )
        // Starts as the submitted format and is replaced inside the commit step with the format
        // actually written, which may be the one already configured.
        var committedOutputFormat = format
        val preferences = RecorderPreferences.getRecorderPreferences(context)
        // True when the capture stream changes (mode, rate, channels or sample format) or when the
        // compared one-shot value grows: size in ONE_SHOT mode, time in LOOPING mode. For example,
        // staying in ONE_SHOT with the stream unchanged and raising the size from 10 MB to 12 MB
        // gives true, while lowering it to 8 MB gives false.
        val invalidateCachedOneShotFull =
            previous.retentionMode != retentionModeToWrite ||
                previous.sampleRate != sampleRate ||
                previous.channelMode != channelMode ||
                previous.sampleFormat != sampleFormat ||
                when (retentionModeToWrite) {
                    RetentionMode.ONE_SHOT ->
                        oneShotRetentionSizeBytesToWrite > previous.oneShotRetentionSizeBytes

                    RetentionMode.LOOPING ->
                        oneShotRetentionTimeToWrite > previous.oneShotRetentionTime
                }
        // Stages every setting in one editor without committing. The output format is added only
        // inside the commit step, after the format checks, so nothing staged here reaches storage
        // unless that step calls commit().
        val settingsEditor = preferences.edit()
            .putInt(PrefKey.RETENTION_MODE, retentionModeToWrite.storageCode)
            .putLong(PrefKey.ONE_SHOT_RETENTION_SECONDS, oneShotRetentionTimeToWrite.toLong())
            .putLong(PrefKey.ONE_SHOT_AUDIO_MEMORY_SIZE, oneShotRetentionSizeBytesToWrite)
            .putLong(PrefKey.RETENTION_SECONDS, loopingRetentionTimeToWrite.toLong())
            .putLong(PrefKey.AUDIO_MEMORY_SIZE, loopingRetentionSizeBytesToWrite)
            .putString(
                PrefKey.RETENTION_CONFIG_DIGEST,
                retentionConfigurationDigest(retentionConfiguration)
            )
            .putInt(PrefKey.OUTPUT_CODEC, 1)
            .putInt(PrefKey.FLAC_COMPRESSION_LEVEL, submittedSnapshot.flacCompression)
            .putBoolean(PrefKey.QUICK_SAVE_ENABLED, submittedSnapshot.quickSaveEnabled)
            .putInt(PrefKey.QUICK_SAVE_SECONDS, submittedSnapshot.quickSaveSeconds)
            .putString(PrefKey.SILENCE_GATE, submittedSnapshot.silenceGate)
            .putString("SILENCE_CALIBRATION_HISTOGRAM", submittedSnapshot.silenceHistogram)
            .putInt(PrefKey.PCM_SAMPLE_FORMAT, sampleFormat.storageCode)
            .putInt(PrefKey.AUDIO_SOURCE, sourceToWrite.storageCode)
            .putInt(PrefKey.CHANNEL_MODE, channelMode.storageCode)
            .putInt(PrefKey.INPUT_ROUTE, routeToWrite.storageCode)
            .putInt(PrefKey.SAMPLE_RATE, sampleRate)
            .putBoolean(PrefKey.WAKE_LOCK_ENABLED, submittedSnapshot.wakeLockEnabled)
            .putInt(PrefKey.THEME_MODE, themeModeToWrite.storageCode)
            .also { editor ->
                // A changed capture stream or a larger one-shot limit makes the
                // cached "one-shot full" flag stale.
                if (invalidateCachedOneShotFull) {
                    // Resetting the flag here makes it part of the same commit as the other
                    // settings.
                    editor.putBoolean(PrefKey.QUICK_TILE_ONE_SHOT_FULL, false)
                }
                if (exportDirectoryUriToWrite != null) {
                    editor.putString(PrefKey.EXPORT_DIRECTORY_URI, exportDirectoryUriToWrite.toString())
                } else {
                    editor.remove(PrefKey.EXPORT_DIRECTORY_URI)
                }
            }
        // Captured before the save, so the service seen at the start can still be told about the
        // change if readService returns null afterwards.
        val transactionService = readService()
        // A false result leads to the error message and the null return at the end of the method.
        val persisted = runDurableUiBooleanAttempt {
            processSettingsCommitBarrier.runAcceptedSave {
                val committed = withContext(Dispatchers.IO) {
                    // Locks are taken in this order: retention persistence lock, silence gate
                    // lock, then the one-shot-full lock or the committed-theme monitor. Other code
                    // that nests these locks needs the same order.
                    withRetentionPersistenceLock {
                        val written = synchronized(SilenceGatePreferences.lock) {
                            // Refuse to overwrite a silence gate that changed since the form was loaded.
                            if (SilenceGatePreferences.read(context).raw != submittedSilenceRaw) {
                                // Throwing here aborts before any key is written, so a gate edited
                                // elsewhere since loading is not overwritten by this form's older
                                // copy.
                                throw IOException(context.getString(R.string.silence_settings_changed))
                            }
                            val settingsWritten = run {
                                // Read before the commit so the third rollback step can set the
                                // recovery configuration back to it.
                                val previousRetentionConfiguration = retentionConfigurationForRead(context)
                                // Remember the flag's stored value so a failed save can put it back.
                                val oneShotFullRollbackToken = if (invalidateCachedOneShotFull) {
                                    synchronized(RecordingQuickTileStateCache.oneShotFullPreferenceLock) {
                                        OneShotFullPreferenceRollbackToken(
                                            RecordingQuickTileStateCache.oneShotFullRuntimeGeneration,
                                            durablePreferenceValueSnapshot(
                                                preferences.all,
                                                PrefKey.QUICK_TILE_ONE_SHOT_FULL
                                            )
                                        )
                                    }
                                } else {
                                    null
                                }
                                val storedValues = preferences.all
                                val rolledBackOneShotFull = oneShotFullRollbackToken?.rawValue
                                // Every key the editor writes needs a prior value for rollback.
                                // The one-shot-full key joins the list only when the editor
                                // actually writes it.
                                var writtenKeys = SETTINGS_ALWAYS_WRITTEN_PREFERENCE_KEYS
                                if (invalidateCachedOneShotFull) {
                                    writtenKeys = writtenKeys + PrefKey.QUICK_TILE_ONE_SHOT_FULL
                                }
                                // For the one-shot-full key the token's value is preferred because
                                // it was captured under the flag's lock. Every other key uses the
                                // fresh read of all preferences.
                                val previousValues = writtenKeys.associateWith { key ->
                                    if (key == PrefKey.QUICK_TILE_ONE_SHOT_FULL && rolledBackOneShotFull != null) {
                                        rolledBackOneShotFull
                                    } else {
                                        durablePreferenceValueSnapshot(storedValues, key)
                                    }
                                }
                                val configuredThemeMode = RecorderPreferences.getConfiguredThemeMode(context)
                                // Seeds the process-wide committed theme with revision 1 and the
                                // stored mode if nothing has been committed yet, so the bump after
                                // a successful save starts from a known value. For example, from
                                // null with stored mode A and submitted mode B, the state goes to
                                // revision 1 A, then revision 2 B.
                                synchronized(processCommittedTheme) {
                                    if (processCommittedTheme.mutableState.value == null) {
                                        processCommittedTheme.mutableState.value =
                                            CommittedTheme(1L, configuredThemeMode)
                                    }
                                }
                                val preferencesWritten = try {
                                    // Given four steps: write the new retention recovery
                                    // configuration, commit the preferences, and two undo steps.
                                    // The undo steps restore the previous recovery configuration
                                    // and every key value held in previousValues.
                                    commitWithRetentionRecovery(
                                        { writeRetentionRecoveryConfiguration(context, retentionConfiguration) },
                                        {
                                            var outputFormat = format
                                            // An unchanged choice keeps the currently configured format.
                                            if (outputFormat == (previous.format ?: ExportFormat.WAV)) {
                                                outputFormat = RecorderPreferences.getConfiguredOutputFormat(context)
                                            }
                                            // Groups as (FLAC with a sample format other than
                                            // PCM_16) or (codec unsupported). Either way the step
                                            // returns false and nothing from the editor is
                                            // committed.
                                            if (outputFormat == ExportFormat.FLAC &&
                                                sampleFormat != PcmSampleFormat.PCM_16 ||
                                                !RecorderPreferences.isCodecSupported(
                                                    outputFormat,
                                                    ExportCodec.PCM_16,
                                                    sampleRate,
                                                    channelMode
                                                )
                                            ) {
                                                false
                                            } else {
                                                // Set before commit() runs. If the commit returns
                                                // false the method returns null, so the caller never
                                                // receives this value.
                                                committedOutputFormat = outputFormat
                                                settingsEditor
                                                    .putInt(PrefKey.OUTPUT_FORMAT, outputFormat.storageCode)
                                                    .commit()
                                            }
                                        },
                                        {
                                            writeRetentionRecoveryConfiguration(
                                                context,
                                                previousRetentionConfiguration
                                            )
                                        },
                                        { restoreDurablePreferenceValueSnapshots(preferences, previousValues) }
                                    )
                                } catch (e: Throwable) {
                                    // reconcileOneShotFullAfterFailedSettings gets the token
                                    // before the exception is rethrown, so a failed save does not
                                    // leave the reset flag unhandled.
                                    if (oneShotFullRollbackToken != null) {
                                        RecordingQuickTileStateCache.reconcileOneShotFullAfterFailedSettings(
                                            preferences,
                                            oneShotFullRollbackToken
                                        )
                                    }
                                    throw e
                                }
                                // A false result, such as a rejected format, gets the same
                                // reconciliation as an exception.
                                if (!preferencesWritten && oneShotFullRollbackToken != null) {
                                    RecordingQuickTileStateCache.reconcileOneShotFullAfterFailedSettings(
                                        preferences,
                                        oneShotFullRollbackToken
                                    )
                                }
                                preferencesWritten
                            }
                            // The silence revision is bumped only after a successful write, while
                            // the silence gate lock is still held.
                            if (settingsWritten) {
                                SilenceGatePreferences.mutableRevision.value =
                                    SilenceGatePreferences.mutableRevision.value + 1L
                            }
                            settingsWritten
                        }
                        // The theme revision grows by one on each successful save, even when the
                        // mode is unchanged; a null state would restart at revision 1.
                        if (written) {
                            val themeMode = submittedSnapshot.themeMode
                            synchronized(processCommittedTheme) {
                                val current = processCommittedTheme.mutableState.value
                                processCommittedTheme.mutableState.value =
                                    CommittedTheme((current?.revision ?: 0L) + 1L, themeMode)
                            }
                        }
                        written
                    }
                }
                if (committed) {
                    // A service found now takes precedence over the one captured at the start.
                    // queueUpdatedPreferences returning false is handled the same as having no
                    // service.
                    val service = readService() ?: transactionService
                    // Without a running service to pick up the change, apply it here.
                    if (service == null || !service.queueUpdatedPreferences(false)) {
                        val applicationContext = context.applicationContext
                        val recorderPreferences = RecorderPreferences.getRecorderPreferences(applicationContext)
                        // A value stored under this key with another type throws
                        // ClassCastException and is read as disabled.
                        val audioMemoryEnabled = try {
                            recorderPreferences.getBoolean("AUDIO_MEMORY_ENABLED", false)
                        } catch (e: ClassCastException) {
                            false
                        }
                        if (audioMemoryEnabled) {
                            // A reload failure is caught so the save still counts as committed;
                            // instead the tiles are marked unavailable and refreshed, and an
                            // apply-failed message is posted.
                            val reload = runCatching { startCommittedSettingsRuntimeReload(applicationContext) }
                            if (reload.exceptionOrNull() != null) {
                                RecordingQuickTileStateCache.markRuntimeUnavailable(context, false, null)
                                RecordingQuickTiles.refreshCachedSnapshot(context, true)
                                AppFeedbackCenter.post(
                                    context.resources.getString(R.string.settings_apply_failed),
                                    FeedbackTone.ERROR
                                )
                            }
                        } else {
                            // With audio memory disabled no reload is started; only the tile state
                            // is marked unavailable and refreshed.
                            RecordingQuickTileStateCache.markRuntimeUnavailable(context, false, null)
                            RecordingQuickTiles.refreshCachedSnapshot(context, true)
                        }
                    }
                }
                committed
            }
        }
        // One error message covers every false outcome, from a rejected format to a commit that
        // did not succeed.
        if (!persisted) {
            AppFeedbackCenter.post(
                context.resources.getString(R.string.recorder_state_persist_failed),
                FeedbackTone.ERROR
            )
            return null
        }
        // Can differ from the submitted format when an unchanged choice was resolved to the
        // configured format.
        return committedOutputFormat
    }
}

/**
 * Pairs a settings snapshot with the raw silence gate value read at the same time. persist
 * compares the stored gate against the submission's copy of that value and refuses to save if they
 * differ.
 */
internal data class SettingsPersistedConfiguration(
    val originalSilenceRaw: String?,
    val snapshot: SettingsSnapshot
)
