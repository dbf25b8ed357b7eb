/*
 * Wraps the whole settings transaction in NonCancellable and
 * processSettingsCommitBarrier.withLocalLock, then runs PersistTransactionBlock inside both.
 * Cancelling the caller therefore cannot stop the run between persisting, rolling back and
 * delivering the update to the service or the runtime. The barrier is entered inside the
 * NonCancellable context, so any wait for it is not cancelled either. The function returns
 * whatever withLocalLock yields around the Boolean commit result.
 */
package app.garravan.reverb

import android.content.SharedPreferences
import app.garravan.reverb.SettingsCommitBarrierKt.processSettingsCommitBarrier
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class PersistRetentionBlock(
	private val registry: StateSlots,
    private val transactionService: ReverbService?,
    private val preferences: SharedPreferences,
    private val committedAutoStart: BooleanRef,
    private val writeAutoStart: Boolean,
    private val submittedSnapshot: SettingsSnapshot,
    private val settingsEditor: SharedPreferences.Editor,
    private val submission: SettingsDraftController.Submission,
    private val malformedSilence: DurablePreferenceValueSnapshot?,
    private val retentionConfiguration: RetentionConfiguration,
    private val invalidateCachedOneShotFull: Boolean,
    private val previous: SettingsSnapshot,
    private val format: ExportFormat,
    private val sampleRate: Int,
    private val channelMode: ChannelMode,
    private val sampleFormat: PcmSampleFormat,
    private val committedOutputFormat: ObjectRef<ExportFormat?>,
    private val writeSilence: Boolean
) {
    suspend operator fun invoke(): Any? {
        // The commit must finish even if the caller is cancelled.
        return withContext(NonCancellable) {
            processSettingsCommitBarrier.withLocalLock {
				PersistTransactionBlock(
					registry = registry,
					transactionService = transactionService,
                    preferences = preferences,
                    committedAutoStart = committedAutoStart,
                    writeAutoStart = writeAutoStart,
                    submittedSnapshot = submittedSnapshot,
                    settingsEditor = settingsEditor,
                    submission = submission,
                    malformedSilence = malformedSilence,
                    retentionConfiguration = retentionConfiguration,
                    invalidateCachedOneShotFull = invalidateCachedOneShotFull,
                    previous = previous,
                    format = format,
                    sampleRate = sampleRate,
                    channelMode = channelMode,
                    sampleFormat = sampleFormat,
                    committedOutputFormat = committedOutputFormat,
                    writeSilence = writeSilence
                ).invoke()
            }
        }
    }
}
