/*
 * Holds the column projection and sort order for reading the recording catalog through SQLite
 * expressions. Most columns go through recordingCatalogBoundedTextProjection or
 * recordingCatalogIntegerProjection. storageType and missingSinceMillis use inline CASE
 * expressions.
 */
package app.garravan.reverb;

/**
 * storageType stays NULL when null and is cut to at most 32769 characters when text; any other
 * type becomes '__invalid_storage_type__'. missingSinceMillis stays NULL when null, passes through
 * when an integer and becomes -1 otherwise, so NULL and -1 remain distinct. storageTypeCode
 * defaults to Long.MAX_VALUE rather than -1.
 */
public abstract class RecordingCatalogSql {
    // Each column is read through a type-checked, length-bounded expression so malformed rows cannot break parsing.
    public static final String[] projection = new String[] {
        FineSeekPositionKt.recordingCatalogBoundedTextProjection(32768, "id"),
        FineSeekPositionKt.recordingCatalogBoundedTextProjection(32768, "displayName"),
        FineSeekPositionKt.recordingCatalogBoundedTextProjection(32768, "mimeType"),
        FineSeekPositionKt.recordingCatalogIntegerProjection("startedAtMillis", "-1"),
        FineSeekPositionKt.recordingCatalogIntegerProjection("durationMillis", "-1"),
        FineSeekPositionKt.recordingCatalogIntegerProjection("sizeBytes", "-1"),
        FineSeekPositionKt.recordingCatalogBoundedTextProjection(32768, "codecSummary"),
        "CASE WHEN typeof(storageType) = 'null' THEN NULL WHEN typeof(storageType) = 'text' THEN substr(storageType, 1, 32769) ELSE '__invalid_storage_type__' END AS storageType",
        FineSeekPositionKt.recordingCatalogIntegerProjection("storageTypeCode", "9223372036854775807"),
        FineSeekPositionKt.recordingCatalogBoundedTextProjection(32768, "directoryId"),
        FineSeekPositionKt.recordingCatalogBoundedTextProjection(32768, "fileIdentity"),
        FineSeekPositionKt.recordingCatalogBoundedTextProjection(4096, "waveformData"),
        FineSeekPositionKt.recordingCatalogBoundedTextProjection(32768, "waveformRevision"),
        FineSeekPositionKt.recordingCatalogIntegerProjection("createdAtMillis", "-1"),
        FineSeekPositionKt.recordingCatalogIntegerProjection("lastSeenAtMillis", "-1"),
        "CASE WHEN typeof(missingSinceMillis) = 'null' THEN NULL WHEN typeof(missingSinceMillis) = 'integer' THEN missingSinceMillis ELSE -1 END AS missingSinceMillis",
    };

    /**
     * Newest first by startedAtMillis, with ties broken by createdAtMillis. A non-integer value in
     * either column counts as -1, so such rows sort after rows with non-negative times.
     */
    public static final String orderBy = "CASE WHEN typeof(startedAtMillis) = 'integer' THEN startedAtMillis ELSE -1 END DESC, "
        + "CASE WHEN typeof(createdAtMillis) = 'integer' THEN createdAtMillis ELSE -1 END DESC";
}
