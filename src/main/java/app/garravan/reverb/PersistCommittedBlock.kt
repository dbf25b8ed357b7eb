/*
 * Runs the blocking middle of a settings commit inside PcmNormalizer.withRetentionPersistenceLock.
 * It settles the auto-start value, checks that the silence gate still matches what the draft began
 * from, and then hands the write to PersistRestoreAction. The silence check takes one of two
 * paths: a plain lock when the stored value parsed, or an onboarding transaction when it was
 * malformed. Only after a successful commit does it publish process-wide state: the auto-start
 * policy, a new committed theme revision and the launch theme. The shared committedAutoStart ref
 * is set here first and read later by PersistPreferenceAction.
 */
package app.garravan.reverb

import android.content.Context
import android.content.SharedPreferences
import app.garravan.reverb.CommittedThemeStateKt.processCommittedTheme
import java.io.IOException
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.flow.MutableStateFlow

internal class PersistCommittedBlock(
    val preferences: SharedPreferences,
    val committedAutoStart: BooleanRef,
    val writeAutoStart: Boolean,
    val submittedSnapshot: SettingsSnapshot,
    val settingsEditor: SharedPreferences.Editor,
    val registry: StateSlots,
    val submission: SettingsDraftController.Submission,
    val malformedSilence: DurablePreferenceValueSnapshot?,
    val retentionConfiguration: RetentionConfiguration,
    val invalidateCachedOneShotFull: Boolean,
    val retentionPublication: ObjectRef<RetentionRecoveryPublication?>,
    val previous: SettingsSnapshot,
    val format: ExportFormat,
    val sampleRate: Int,
    val channelMode: ChannelMode,
    val sampleFormat: PcmSampleFormat,
    val committedOutputFormat: ObjectRef<ExportFormat?>,
    val writeSilence: Boolean
) {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(): Boolean {
        return PcmNormalizer.withRetentionPersistenceLock {
            val autoStartKey = PrefKey.AUTO_START_AFTER_RESTART
            // Captured before anything is staged, so that PersistRestoreAction can restore the
            // stored auto-start value if the commit fails.
            val autoStartSnapshot = preferences.all.durablePreferenceValueSnapshot(autoStartKey)
            // When the draft does not write auto-start, the committed value is whatever is stored
            // now. A missing or non-Boolean value counts as false, because only an exact true
            // matches.
            committedAutoStart.element = if (writeAutoStart) {
                submittedSnapshot.autoStartAfterRestart
            } else {
                autoStartSnapshot.value == true
            }
            if (writeAutoStart) {
                // This only stages the value on the editor. PersistPreferenceAction commits the
                // editor later, so nothing reaches storage yet.
                settingsEditor.putBoolean(autoStartKey, committedAutoStart.element)
            }
            val originalSilenceRaw = submission.originalSilenceRaw
            val persistSettings = PersistRestoreAction(
                registry,
                retentionConfiguration,
                invalidateCachedOneShotFull,
                preferences,
                retentionPublication,
                writeAutoStart,
                autoStartSnapshot,
                previous,
                format,
                sampleRate,
                channelMode,
                sampleFormat,
                committedOutputFormat,
                settingsEditor,
                committedAutoStart,
                writeSilence
            )
            val context = registry.impl as Context
            // A null malformedSilence means the stored silence gate parsed, so its raw form is
            // compared. Otherwise the malformed durable snapshot itself is compared inside the
            // onboarding transaction.
            val committed: Boolean = if (malformedSilence == null) {
                synchronized(SilenceGatePreferences.lock) {
                    // The silence gate must not have changed since the draft was opened.
                    if (SilenceGatePreferences.read(context).raw != originalSilenceRaw) {
                        // Throwing here aborts the commit before any preference is written. The
                        // exception leaves the retention lock block and reaches the caller.
                        throw IOException(context.getString(R.string.silence_settings_changed))
                    }
                    val persisted = persistSettings()
                    if (persisted) {
                        // The silence revision is bumped only after a successful persist. A false
                        // result leaves it untouched.
                        val mutableRevision = SilenceGatePreferences.mutableRevision
                        mutableRevision.value = mutableRevision.value + 1L
                    }
                    persisted
                }
            } else {
                SilenceGatePreferences.withOnboardingTransaction(context) {
                    val currentSilence = RecorderPreferences.getRecorderPreferences(context).all
                        .durablePreferenceValueSnapshot(PrefKey.SILENCE_GATE)
                    if (currentSilence != malformedSilence) {
                        throw IOException(context.getString(R.string.silence_settings_changed))
                    }
                    persistSettings()
                }
            }
            if (committed) {
                // The policy is refreshed when this commit wrote auto-start, or when the policy is
                // not marked unavailable. A policy left unknown by an earlier failed rollback is
                // therefore replaced only by an explicit write.
                if (writeAutoStart || !(AutoStartAfterRestart.policy.mutable as MutableStateFlow<AutoStartChoice>).value.unavailable) {
                    val policy = AutoStartAfterRestart.policy
                    val element = committedAutoStart.element
                    synchronized(policy) {
                        val choice = AutoStartChoice(true, element, false, false, false)
                        // The revision advances only when the choice changes. For example,
                        // committing false over an existing AutoStartChoice(false) keeps the same
                        // revision.
                        val state = policy.mutable as MutableStateFlow<AutoStartChoice>
                        if (state.value != choice) {
                            policy.revision += 1L
                            state.value = choice
                        }
                    }
                }
                // Turning auto-start off dismisses the automatic resume status. A failure there is
                // posted as feedback, and the commit, which already succeeded, still returns true.
                if (writeAutoStart && !committedAutoStart.element) {
                    try {
                        BootResumeNotification.dismissAutomaticStatus(context)
                    } catch (throwable: Exception) {
                        val message = context.resources.getString(R.string.settings_apply_failed)
                        AppFeedbackCenter.post(
                            actionableErrorMessage(context, message, throwable),
                            FeedbackTone.ERROR
                        )
                    }
                }
                val themeMode = submittedSnapshot.themeMode
                synchronized(processCommittedTheme) {
                    val committedTheme = processCommittedTheme.mutableState as MutableStateFlow<CommittedTheme?>
                    // Each commit increments the theme revision, counting from 0 when none exists.
                    // For example, revision 3 becomes 4 even when themeMode is unchanged.
                    committedTheme.value = CommittedTheme((committedTheme.value?.revision ?: 0L) + 1L, themeMode)
                }
                applyLaunchThemeMode(context, submittedSnapshot.themeMode)
            }
            committed
        }
    }
}
