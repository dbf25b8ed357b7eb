/*
 * Performs the transactional write of the settings. It first snapshots every value it may need to
 * undo. Then, under the retention persistence lock, it writes the retention configuration and
 * commits the settings editor through PersistPreferenceAction. On a throw or a false result it
 * rolls the settings back with PersistWriteAction and the retention with
 * restoreRetentionSettingsBaseline. The BooleanRefs autoStartWritten and autoStartRestorable carry
 * state between those helpers: when auto-start was written but cannot be restored exactly, the
 * auto-start policy is marked unavailable. The one-shot-full token, when taken, is reconciled
 * after every failure.
 */
package app.garravan.reverb

import android.content.Context
import android.content.SharedPreferences
import app.garravan.reverb.CommittedThemeStateKt.processCommittedTheme
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.flow.MutableStateFlow

internal class PersistRestoreAction(
    val registry: StateSlots,
    val configuration: RetentionConfiguration,
    val invalidateCachedOneShotFull: Boolean,
    val preferences: SharedPreferences,
    val retentionPublication: ObjectRef<RetentionRecoveryPublication?>,
    val writeAutoStart: Boolean,
    val snapshot: DurablePreferenceValueSnapshot,
    val previous: SettingsSnapshot,
    val format: ExportFormat,
    val sampleRate: Int,
    val channelMode: ChannelMode,
    val sampleFormat: PcmSampleFormat,
    val committedOutputFormat: ObjectRef<ExportFormat?>,
    val editor: SharedPreferences.Editor,
    val committedAutoStart: BooleanRef,
    val writeSilence: Boolean
) {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(): Boolean {
        val context = registry.impl as Context
        val currentConfiguration = PcmNormalizer.readRetentionSettingsBaseline(context)
        // Retention recovery is published to the caller only when the stored baseline still
        // matches the configuration being written. Otherwise the callback is null and
        // retentionPublication stays unset.
        val publishRetention: ((RetentionRecoveryPublication) -> Unit)? =
            if (currentConfiguration.matchingConfiguration == configuration) {
                { publication -> retentionPublication.element = publication }
            } else {
                null
            }
        val oneShotFullRollback = if (invalidateCachedOneShotFull) {
            // The runtime generation and the stored value are read together under the quick tile
            // lock, so the token describes one moment.
            synchronized(RecordingQuickTileStateCache.oneShotFullPreferenceLock) {
                OneShotFullPreferenceRollbackToken(
                    RecordingQuickTileStateCache.oneShotFullRuntimeGeneration,
                    preferences.all.durablePreferenceValueSnapshot(PrefKey.QUICK_TILE_ONE_SHOT_FULL)
                )
            }
        } else {
            null
        }
        val currentPreferences = preferences.all
        val pinnedOneShotRoll = oneShotFullRollback?.rawValue
        // These are the keys restored on failure: the always-written settings, plus the
        // one-shot-full key when it is being invalidated.
        var rollbackKeys: List<String> = SETTINGS_ALWAYS_WRITTEN_PREFERENCE_KEYS
        if (invalidateCachedOneShotFull) {
            rollbackKeys = rollbackKeys + PrefKey.QUICK_TILE_ONE_SHOT_FULL
        }
        // Values captured before the commit, used to roll the preferences back on failure.
        var retentionKeyRollbacks: Map<String, DurablePreferenceValueSnapshot> = rollbackKeys.associateWith { key ->
            if (key == PrefKey.QUICK_TILE_ONE_SHOT_FULL && pinnedOneShotRoll != null) {
                pinnedOneShotRoll
            } else {
                currentPreferences.durablePreferenceValueSnapshot(key)
            }
        }
        if (writeAutoStart) {
            // This uses the auto-start snapshot taken before the new value was staged.
            // PersistWriteAction restores it only if autoStartWritten gets set.
            retentionKeyRollbacks = retentionKeyRollbacks + (PrefKey.AUTO_START_AFTER_RESTART to snapshot)
        }
        val configuredThemeMode = RecorderPreferences.getConfiguredThemeMode(context)
        // Seeds the committed theme at revision 1 from the stored mode when nothing is committed
        // yet, so the later increment in PersistCommittedBlock yields 2.
        synchronized(processCommittedTheme) {
            val committedTheme = processCommittedTheme.mutableState as MutableStateFlow<CommittedTheme?>
            if (committedTheme.value == null) {
                committedTheme.value = CommittedTheme(1L, configuredThemeMode)
            }
        }
        val autoStartWritten = BooleanRef()
        val autoStartRestorable = BooleanRef()
        val committed: Boolean = try {
            // Built as lambdas so the sequence below reads clearly: write retention, then
            // settings, and on failure undo settings, then retention.
            val persistRetention = {
                PcmNormalizer.persistRetentionConfiguration(context, configuration, publishRetention)
            }
            val commitSettings = PersistPreferenceAction(
                previous,
                format,
                sampleRate,
                channelMode,
                sampleFormat,
                registry,
                committedOutputFormat,
                editor,
                writeAutoStart,
                committedAutoStart,
                autoStartWritten
            )
            val rollbackRetention = {
                PcmNormalizer.restoreRetentionSettingsBaseline(context, currentConfiguration)
            }
            val rollbackSettings = PersistWriteAction(
                preferences,
                retentionKeyRollbacks,
                writeSilence,
                autoStartWritten,
                autoStartRestorable,
                snapshot
            )
            // This call runs inside the withRetentionPersistenceLock block that
            // PersistCommittedBlock already entered.
            PcmNormalizer.withRetentionPersistenceLock {
                persistRetention()
                val settingsCommitted = try {
                    commitSettings()
                } catch (failure: Throwable) {
                    // A thrown commit, such as a missing overlay permission, still undoes both
                    // writes before the exception is rethrown.
                    rollbackSettings()
                    rollbackRetention()
                    throw failure
                }
                // A false result, from an unusable format or a failed editor commit, rolls back
                // without throwing and is returned.
                if (!settingsCommitted) {
                    rollbackSettings()
                    rollbackRetention()
                }
                settingsCommitted
            }
        } catch (failure: Throwable) {
            // An exception may escape before or after the rollback ran, so this path repeats the
            // cleanup of the non-throwing failure path before rethrowing.
            if (autoStartWritten.element && !autoStartRestorable.element) {
                AutoStartAfterRestart.policy.markUnavailable()
            }
            if (oneShotFullRollback != null) {
                RecordingQuickTileStateCache.reconcileOneShotFullAfterFailedSettings(preferences, oneShotFullRollback)
            }
            throw failure
        }
        // An auto-start value that could not be restored exactly leaves the policy unknown.
        if (!committed && autoStartWritten.element && !autoStartRestorable.element) {
            AutoStartAfterRestart.policy.markUnavailable()
        }
        if (!committed && oneShotFullRollback != null) {
            RecordingQuickTileStateCache.reconcileOneShotFullAfterFailedSettings(preferences, oneShotFullRollback)
        }
        return committed
    }
}
