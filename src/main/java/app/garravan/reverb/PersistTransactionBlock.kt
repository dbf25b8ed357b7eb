/*
 * Runs the commit on the IO dispatcher through PersistCommittedBlock. It then hands the result to
 * the running service or, when none takes it, reloads the runtime directly. The retention
 * publication ref is created here and is filled during the commit only when the retention baseline
 * matched. It is then passed to the service along with the update. When no service queues the
 * update, the stored audio memory flag decides between starting a reload and simply marking the
 * quick tile unavailable and refreshing it. The return value is the commit result alone, so
 * delivery problems after a commit never turn it false.
 */
package app.garravan.reverb

import android.content.Context
import android.content.SharedPreferences
import app.garravan.reverb.SettingsRuntimeApplyKt.startCommittedSettingsRuntimeReload
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PersistTransactionBlock(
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

	@Suppress("UNCHECKED_CAST")
	suspend operator fun invoke(): Boolean {
		val retentionPublication = ObjectRef<RetentionRecoveryPublication?>()
        val committed: Boolean = withContext(Dispatchers.IO) {
            PersistCommittedBlock(
				preferences = preferences,
				committedAutoStart = committedAutoStart,
				writeAutoStart = writeAutoStart,
				submittedSnapshot = submittedSnapshot,
                settingsEditor = settingsEditor,
                registry = registry,
				submission = submission,
                malformedSilence = malformedSilence,
                retentionConfiguration = retentionConfiguration,
				invalidateCachedOneShotFull = invalidateCachedOneShotFull,
                retentionPublication = retentionPublication,
                previous = previous,
                format = format,
                sampleRate = sampleRate,
                channelMode = channelMode,
                sampleFormat = sampleFormat,
                committedOutputFormat = committedOutputFormat,
                writeSilence = writeSilence
            ).invoke()
        }

        if (committed) {
			val publication = retentionPublication.element
			val context = registry.impl as Context
			// The registry's provider is asked first for a live service. The service captured when
			// the transaction began is the fallback.
			val liveService = (registry.recreatorProvider as () -> ReverbService?).invoke() ?: transactionService
			if (liveService == null || !liveService.queueUpdatedPreferences(false, publication)) {
				// No running service took the update; reload the runtime directly.
				val applicationContext = context.applicationContext
				val recorderPreferences = RecorderPreferences.getRecorderPreferences(applicationContext)
				// A non-Boolean value stored under this key reads as disabled instead of failing
				// after the commit.
				val audioMemoryEnabled = try {
					recorderPreferences.getBoolean("AUDIO_MEMORY_ENABLED", false)
				} catch (e: ClassCastException) {
					false
				}
				if (audioMemoryEnabled) {
					// The settings are already saved at this point, so a reload failure is shown
					// to the user and the tile is marked unavailable rather than an exception
					// being thrown.
					val failure = runCatching {
						startCommittedSettingsRuntimeReload(applicationContext)
					}.exceptionOrNull()
					if (failure != null) {
						RecordingQuickTileStateCache.markRuntimeUnavailable(context, false, null)
						RecordingQuickTiles.refreshCachedSnapshot(context, true, false)
						val message = context.resources.getString(R.string.settings_apply_failed)
						AppFeedbackCenter.post(
							actionableErrorMessage(applicationContext, message, failure),
							FeedbackTone.ERROR
						)
					}
				} else {
					RecordingQuickTileStateCache.markRuntimeUnavailable(context, false, null)
					RecordingQuickTiles.refreshCachedSnapshot(context, true, false)
				}
			}
        }
        return committed
    }
}
