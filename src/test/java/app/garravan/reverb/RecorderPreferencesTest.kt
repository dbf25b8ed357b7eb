/*
 * Checks that recorder settings round-trip through RecorderPreferences' shared preferences and
 * that retention has a recovery path. The first test writes every setting with a digest computed
 * from the same retention configuration, persists that configuration through PcmNormalizer as
 * well, restarts the preferences and reads each value back through the typed getters. The second
 * writes retention keys whose digest does not match, so the read has to come from the copy
 * PcmNormalizer persisted. The third captures two keys, overwrites them and runs
 * PersistWriteAction to put both back, one of them as an absent key.
 */
package app.garravan.reverb

import android.content.Context
import kotlin.jvm.internal.Ref.BooleanRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** What a settings save stores is read back after the app restarts. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RecorderPreferencesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun savedSettingsAreReadBackAfterRestart() {
        // Its five values line up, field for field, with the retention keys written below, and
        // RETENTION_MODE 1 is the stored form that pairs with SIZE here.
        val configuration = RetentionConfiguration(RetentionMode.SIZE, 60L, 5_760_000L, 30L, 2_880_000L)
        // commit writes synchronously, so every key is on disk before the restart that follows.
        RecorderPreferences.getRecorderPreferences(context).edit()
            .putInt(PrefKey.OUTPUT_FORMAT, ExportFormat.FLAC.storageCode)
            .putInt(PrefKey.SAMPLE_RATE, 44_100)
            .putInt(PrefKey.CHANNEL_MODE, ChannelMode.STEREO.storageCode)
            .putInt(PrefKey.THEME_MODE, AppThemeMode.DARK.storageCode)
            .putInt(PrefKey.RETENTION_MODE, 1)
            .putLong(PrefKey.ONE_SHOT_RETENTION_SECONDS, 60L)
            .putLong(PrefKey.ONE_SHOT_AUDIO_MEMORY_SIZE, 5_760_000L)
            .putLong(PrefKey.RETENTION_SECONDS, 30L)
            .putLong(PrefKey.AUDIO_MEMORY_SIZE, 2_880_000L)
            .putString(PrefKey.RETENTION_CONFIG_DIGEST, retentionConfigurationDigest(configuration))
            .commit()
        // The same configuration also goes to PcmNormalizer's store, so the baseline read at the
        // end has a copy to compare against.
        PcmNormalizer.persistRetentionConfiguration(context, configuration, null)
        restartPreferences()

        assertEquals(ExportFormat.FLAC, RecorderPreferences.getConfiguredOutputFormat(context))
        assertEquals(44_100, RecorderPreferences.getConfiguredSampleRate(context))
        assertEquals(ChannelMode.STEREO, RecorderPreferences.getConfiguredChannelMode(context))
        assertEquals(AppThemeMode.DARK, RecorderPreferences.getConfiguredThemeMode(context))
        // Both readers must yield the configuration that was written: the digest-checked
        // preferences and PcmNormalizer's baseline.
        assertEquals(configuration, retentionConfigurationForRead(context))
        assertEquals(configuration, PcmNormalizer.readRetentionSettingsBaseline(context).matchingConfiguration)
    }

    @Test
    fun retentionWithoutAValidDigestFallsBackToTheRecoveryCopy() {
        // The recovery copy holds TIME and values that all differ from the plain keys written
        // next, so the assertion can only pass if the copy is the one read.
        val recovered = RetentionConfiguration(RetentionMode.TIME, 90L, 8_640_000L, 45L, 4_320_000L)
        PcmNormalizer.persistRetentionConfiguration(context, recovered, null)
        // The plain keys form a complete set, but "torn" cannot be their digest, so
        // retentionConfigurationForRead must reject them as a whole.
        RecorderPreferences.getRecorderPreferences(context).edit()
            .putInt(PrefKey.RETENTION_MODE, 0)
            .putLong(PrefKey.ONE_SHOT_RETENTION_SECONDS, 10L)
            .putLong(PrefKey.ONE_SHOT_AUDIO_MEMORY_SIZE, 960_000L)
            .putLong(PrefKey.RETENTION_SECONDS, 10L)
            .putLong(PrefKey.AUDIO_MEMORY_SIZE, 960_000L)
            .putString(PrefKey.RETENTION_CONFIG_DIGEST, "torn")
            .commit()
        assertEquals(recovered, retentionConfigurationForRead(context))
    }

    @Test
    fun failedSettingsCommitRestoresEveryCapturedValue() {
        val preferences = RecorderPreferences.getRecorderPreferences(context)
        // One key gets a value and the other is removed, so the snapshots cover both a present
        // value and an absent key.
        preferences.edit().putInt(PrefKey.SAMPLE_RATE, 48_000).remove(PrefKey.WAKE_LOCK_ENABLED).commit()
        // Snapshots are taken from preferences.all before the overwrite, keyed by preference name.
        val captured = listOf(PrefKey.SAMPLE_RATE, PrefKey.WAKE_LOCK_ENABLED)
            .associateWith { preferences.all.durablePreferenceValueSnapshot(it) }
        // Both keys are changed after capture, so only the restore can bring back the earlier
        // state.
        preferences.edit().putInt(PrefKey.SAMPLE_RATE, 96_000).putBoolean(PrefKey.WAKE_LOCK_ENABLED, true).commit()

        // The action is built with the captured snapshots and invoked at once; its Boolean result
        // is the restore outcome asserted below.
        val restored = PersistWriteAction(
            preferences, captured, false, BooleanRef(), BooleanRef(), DurablePreferenceValueSnapshot(null, false),
        )()
        restartPreferences()

        assertTrue(restored)
        assertEquals(48_000, RecorderPreferences.getConfiguredSampleRate(context))
        // The removed key must stay absent after the restore, rather than being written back as
        // false.
        assertTrue(PrefKey.WAKE_LOCK_ENABLED !in RecorderPreferences.getRecorderPreferences(context).all)
    }
}
