package app.garravan.reverb;

/**
 * Enumerates catalog migration steps; ordinal and values() follow the declaration order shown.
 */
public enum RecordingDatabaseMigrationStep {
    ADD_LAST_SEEN,
    ADD_MISSING_SINCE,
    ADD_FILE_IDENTITY,
    ADD_WAVEFORM_CACHE,
    ADD_STORAGE_TYPE_CODE,
}
