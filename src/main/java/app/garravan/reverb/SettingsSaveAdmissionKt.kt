package app.garravan.reverb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads durable retention safety on the IO dispatcher, then reports SUPERSEDED if the current
 * admission no longer equals [admission].
 */
internal suspend fun readSettingsRetentionPreflight(
    admission: SettingsSaveAdmission,
    readDurableRetentionSafe: () -> Boolean,
    currentAdmission: () -> SettingsSaveAdmission?,
): SettingsRetentionPreflightResult {
    val durableRetentionSafe = withContext(Dispatchers.IO) {
        readDurableRetentionSafe()
    }
    // Checked after the IO read because the admission can be replaced while that read runs; a
    // stale result must not report READY or UNSAFE.
    if (currentAdmission() != admission) return SettingsRetentionPreflightResult.SUPERSEDED
    // Only reached when the admission is unchanged.
    return if (durableRetentionSafe) {
        SettingsRetentionPreflightResult.READY
    } else {
        SettingsRetentionPreflightResult.UNSAFE
    }
}
